/*
 * Hosts the app's main tabbed screen: a toolbar, a ViewPager fed by MainPagerAdapter, and a
 * SlidingTabLayout bound to that pager. onCreate builds the pager and its page-change listener
 * before it finds the tab strip and calls setupTabs, because setupTabs needs both tabLayout and
 * viewPager to be set. The listener keeps the toolbar title and the up arrow in step with the
 * selected page, and onOptionsItemSelected reuses it to jump back to the first page. The static
 * lists and maps are shared across the process rather than tied to one activity instance. The two
 * static dialog methods read TariffManager.userInfo to warn about a limited service when the
 * screen opens.
 */
package com.ua.obvalin.rnet.activities.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainPagerAdapter;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.SlidingTabLayout;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnet.activities.ott.WebSaleActivity;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.Channelpackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Kept in a field so onCreate and onOptionsItemSelected can call onPageSelected directly and
     * not only wait for the pager to fire it.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;
    private SlidingTabLayout tabLayout;
    private MainPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    /**
     * Static holders start empty and live as long as the process does, so recreating the activity
     * (for example on rotation) neither clears nor refills them.
     */
    public static List<Channelpackage.ChannelPackage> channelPackages = new ArrayList<>();
    public static List<BillingServer.Tariff> tariffs = new ArrayList<>();
    public static List<Integer> channelIds = new ArrayList<>();
    public static HomeFragment.TariffLimits tariffLimits = new HomeFragment.TariffLimits();
    public static HashMap<Integer, TariffManager.TariffImages> tariffImagesById = new HashMap<>();

    /**
     * Shows the dialog only when userInfo exists, the partner id is 0, the onTest flag is present
     * and true, and the cost is positive; otherwise it does nothing. It calls show directly, so it
     * has to be called on the UI thread.
     */
    public static void showLimitedServiceDialog(final Activity context) {

        if (TariffManager.userInfo != null && TariffManager.userInfo.getPartnerId() == 0 && TariffManager.userInfo.hasOnTest() && TariffManager.userInfo.getOnTest() && TariffManager.userInfo.getCost() > 0) {

            // The sign of getToPay is dropped, so a value of -150 gives 150, and both the message
            // and the payment link carry that positive sum.
            final int amount = Math.abs(TariffManager.userInfo.getToPay());

            // The dialog is not cancelable, so back and outside taps cannot dismiss it; the user
            // must pick pay or proceed.
            new AlertDialog.Builder(context).setTitle(AppUtils.getLocalizedResources(context).getString(R.string.service_is_limited)).setMessage("За Вашим договором недостатньо коштів для оплати тарифу. Для активації тарифу поповніть рахунок на " + amount + " грн.").setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, BrowserActivity.class);
                    // The base link resource is chosen by company id 5 versus any other id, and
                    // the account and amount are appended as query parameters; account 123 with
                    // amount 150 gives "?account=123&amount=150".
                    intent.putExtra("site", ((TariffManager.userInfo.getCompanyId() == 5) ? AppUtils.getLocalizedResources(context).getString(R.string.pay_link_grizli) : AppUtils.getLocalizedResources(context).getString(R.string.pay_link_trinity)) + "?account=" + TariffManager.userInfo.getAccountId() + "&amount=" + amount);
                    context.startActivity(intent);
                }
            }).setNegativeButton(R.string.proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Uses the same userInfo conditions as showLimitedServiceDialog, but the whole body is wrapped
     * in a Runnable handed to AppUtils.runOnUiThread, so the check runs when that Runnable runs
     * and not at call time.
     */
    public static void showAutoPaymentDialog(final Activity context) {
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TariffManager.userInfo != null && TariffManager.userInfo.getPartnerId() == 0 && TariffManager.userInfo.hasOnTest() && TariffManager.userInfo.getOnTest() && TariffManager.userInfo.getCost() > 0) {
                    final int debt = Math.abs(TariffManager.userInfo.getToPay());

                    Spannable spannable = new SpannableString(AppUtils.getLocalizedResources(context).getString(R.string.to_pay_message) + String.valueOf(debt) + " " + AppUtils.getLocalizedResources(context).getString(R.string.hrn_with_dot));
                    // Plain text of the first line only; its length is the offset where the styled
                    // part of the message begins.
                    String amountText = spannable.toString();
                    // The full message is the amount line, a blank line, then this month's charge
                    // (the debt) and the monthly cost for the months after it.
                    String messageText = amountText + "\n\n" + AppUtils.getLocalizedResources(context).getString(R.string.cost_of_current_month) + debt + AppUtils.getLocalizedResources(context).getString(R.string.cost_of_next_ones) + String.valueOf(TariffManager.userInfo.getCost()) + " " + AppUtils.getLocalizedResources(context).getString(R.string.hrn_month) + ".";
                    // Not shown in the dialog; it is only passed on to WebSaleActivity.launch when
                    // the user chooses to pay.
                    final String agreement = "\n" + AppUtils.getLocalizedResources(context).getString(R.string.pay_agreement) + " " + String.valueOf(TariffManager.userInfo.getCost()) + AppUtils.getLocalizedResources(context).getString(R.string.you_can_always_cancel_autopayment);

                    // Everything after the amount line is shown smaller, italic and red
                    spannable = new SpannableString(messageText);
                    // The spans run from the end of the amount line to the end of the text, so the
                    // "\n\n" separator is styled as well; the flag makes no difference here
                    // because the text is never edited.
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), amountText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.RED), amountText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(0.8f), amountText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    new AlertDialog.Builder(context).setTitle(AppUtils.getLocalizedResources(context).getString(R.string.service_is_limited))
                            .setMessage(spannable)
                            .setPositiveButton(AppUtils.getLocalizedResources(context).getString(R.string.pay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The absolute debt is the amount passed to the web sale
                                    // screen, together with the agreement text built above.
                                    WebSaleActivity.launch(debt, 0, null, null, context, false, agreement);
                                }
                            }).setNegativeButton(AppUtils.getLocalizedResources(context).getString(R.string.proceed), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                }
            }
        });

    }

    /**
     * Must run after both tabLayout and viewPager are assigned; the colorizer returns the same
     * indicator color for every tab position.
     */
    private void setupTabs() {

        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return AppUtils.getColorCompat(MainActivity.this, R.color.tabsScrollColor);
            }
        });

        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // When a fragment tagged "ovva" or "dialog" is visible, back gets the default handling;
        // otherwise the user is asked to confirm leaving the app.
        Fragment ovvaFragment = getSupportFragmentManager().findFragmentByTag("ovva");
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if ((ovvaFragment != null && ovvaFragment.isVisible()) || (dialogFragment != null && dialogFragment.isVisible())) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Вихід")
                    .setMessage("Вийти з додатку?")
                    .setCancelable(true)
                    .setPositiveButton("Так", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // AppUtils.onExit runs before finish, so its work happens while the
                            // activity is still alive.
                            AppUtils.onExit();
                            finish();
                        }
                    })
                    .setNegativeButton("Ні", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones rearrange the tabs; on tablets the layout from the XML stays in place.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (!AppUtils.isPortrait(newConfig)) {
                // In landscape the tab strip shares the toolbar's row, aligned to its end with a
                // 100 dp right margin converted to pixels; at density 2.0 that is 200 px.
                RelativeLayout.LayoutParams tabslp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tabslp.addRule(RelativeLayout.ALIGN_TOP, R.id.tool_bar);
                tabslp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tool_bar);
                tabslp.addRule(RelativeLayout.ALIGN_PARENT_END);
                float scale = getResources().getDisplayMetrics().density;
                tabslp.rightMargin = (int) (100 * scale);
                tabLayout.setLayoutParams(tabslp);
            } else {
                // In portrait the tab strip spans the full width directly below the toolbar.
                RelativeLayout.LayoutParams tabslp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tabslp.addRule(RelativeLayout.BELOW, R.id.tool_bar);
                tabLayout.setLayoutParams(tabslp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Four titles for page positions 0 to 3; onPageSelected indexes this array directly by
        // position.
        final CharSequence[] titles = {AppUtils.getLocalizedResources(this).getString(R.string.main), AppUtils.getLocalizedResources(this).getString(R.string.tv), AppUtils.getLocalizedResources(this).getString(R.string.mediaportal), AppUtils.getLocalizedResources(this).getString(R.string.userinfo)
        };

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(AppUtils.getLocalizedResources(this).getString(R.string.main));
        }
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                toolbar.setTitle(titles[position]);
                // The up arrow is shown on every page except the first, where it is hidden.
                if (position > 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // ViewPager does not report the initial page to a new listener, so this call sets the
        // first title and hides the arrow by hand.
        pageChangeListener.onPageSelected(0);
        viewPager.setCurrentItem(0);
        // tabLayout is assigned only here, after the pager is ready, so setupTabs has to come
        // after this line.
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        setupTabs();
        // One specific server URL gets the auto-payment dialog, and any other server gets the
        // plain limited-service dialog; either one stays silent unless the userInfo conditions
        // hold.
        if (ServerConfig.getServerUrl().equals("http://media.example/"))
            showAutoPaymentDialog(this);
        else
            showLimitedServiceDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow resets the title and the arrow, then returns to page 0. Any other item
        // returns false, so it gets the default handling.
        if (item.getItemId() == android.R.id.home) {
            pageChangeListener.onPageSelected(0);
            viewPager.setCurrentItem(0);
            return true;
        }
        return false;
    }

}
