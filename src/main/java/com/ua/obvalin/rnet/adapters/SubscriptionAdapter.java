/*
 * Fills a list view with the subscription offers for one tariff, reusing rows through a holder
 * stored in each row's tag. With highlightFirst, position 0 stands for the tariff itself as a
 * one-month option at full price. The other rows show each subscription's duration, a
 * struck-through full price, the saving and the discounted price. Pay buttons hand off to
 * TariffManager with the auth token read from MainApplication when the adapter is built: the first
 * highlighted row goes through the tariff change check and the other rows through the subscription
 * change check.
 */
package com.ua.obvalin.rnet.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;

import java.util.List;

public class SubscriptionAdapter extends ArrayAdapter<BillingServer.Subscription> {

    private Context context;
    private BillingServer.Tariff tariff;
    private List<BillingServer.Subscription> subscriptions;
    /**
     * When true, row 0 ignores its own subscription and shows the tariff instead.
     */
    final private boolean highlightFirst;
    /**
     * Read once in the constructor, so every click uses the token returned at that moment.
     */
    private String token;
    private AppCompatActivity activity;


       /**
        * Holds the views of one subscription_item row; it is attached as the row's tag so reused
        * rows skip the lookups.
        */
       private class SubscriptionHolder {
        Button payButton;
        TextView oldPriceText;
        TextView economyText;
        TextView monthPrefixText;
        TextView monthText;
        TextView monthPostfixText;
    }

    public SubscriptionAdapter(AppCompatActivity activity, Context context, BillingServer.Tariff tariff,
                               List<BillingServer.Subscription> subscriptions, boolean highlightFirst) {
        super(context, R.layout.subscription_item, subscriptions);
        this.subscriptions = subscriptions;
        this.tariff = tariff;
        this.context = context;
        this.activity = activity;
        this.highlightFirst = highlightFirst;
        this.token = ((MainApplication) this.context.getApplicationContext()).getAuthToken();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SubscriptionHolder current;
        View rowView;
        // Fetched for every position, although the highlighted first row does not use it.
        final BillingServer.Subscription item = getItem(position);
        // A new row is inflated and its views looked up once; a reused row gets its holder back
        // from the tag set below.
        if (convertView == null) {
            current = new SubscriptionHolder();
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.subscription_item, parent, false);
            current.monthText = (TextView) rowView.findViewById(R.id.month);
            current.monthPostfixText = (TextView) rowView.findViewById(R.id.month_postfix);
            current.monthPrefixText = (TextView) rowView.findViewById(R.id.month_prefix);
            current.oldPriceText = (TextView) rowView.findViewById(R.id.old_price);
            current.economyText = (TextView) rowView.findViewById(R.id.economy);
            current.payButton = (Button) rowView.findViewById(R.id.to_pay);
            rowView.setTag(current);
        } else {
            rowView = convertView;
            current = (SubscriptionHolder) convertView.getTag();
        }
        // Set on every bind and replacing the previous listener: the button text turns pink while
        // focused and white otherwise.
        current.payButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                current.payButton.setTextColor(AppUtils.getColorCompat(context, hasFocus ? R.color.pink : R.color.white));
            }
        });

        if (position == 0 && highlightFirst) {
            current.monthText.setText(" 1 ");
            current.monthPostfixText.setText(context.getString(R.string.mon));
            // Old price and pay button both show the tariff price and the saving is 0, so a price
            // of 150 shows 150 with the currency string in both places.
            current.oldPriceText.setText(tariff.getPrice() + " " + context.getString(R.string.grn));
            current.economyText.setText("0 " + context.getString(R.string.grn));
            current.payButton.setText(tariff.getPrice() + " " + context.getString(R.string.grn) + " >");
            current.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires the context to be an AppCompatActivity instance, otherwise this click throws
                    // ClassCastException.
                    TariffManager.checkTariffChangeAbility((AppCompatActivity) context, SubscriptionAdapter.this.context.getApplicationContext(),
                            token, SubscriptionAdapter.this.tariff.getId());
                }
            });
            // ANDing with the complement clears a strike-through left on a recycled row.
            current.oldPriceText.setPaintFlags(current.oldPriceText.getPaintFlags() &
                    (~Paint.STRIKE_THRU_TEXT_FLAG));
            current.monthPrefixText.setVisibility(View.GONE);
        } else {
            // The duration is padded with spaces on both sides, like the " 1 " of the highlighted
            // row.
            current.monthText.setText(" " + item.getDuration() + " ");
            current.monthPostfixText.setText(context.getString(R.string.mon));
            current.oldPriceText.setText(item.getPrice() + " " + context.getString(R.string.grn));
            // The subtraction runs before the concatenation, so a price of 300 with a discount
            // price of 250 shows "50 " followed by the currency string.
            current.economyText.setText(item.getPrice() - item.getDiscountPrice() + " " + context.getString(R.string.grn));
            current.payButton.setText(item.getDiscountPrice() + " " + context.getString(R.string.grn) + " >");
            current.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TariffManager.checkSubscriptionChange(activity, context, token, tariff, item);
                }
            });
            // ORing sets the strike-through; since the highlighted branch clears it, recycled rows
            // end up correct in both directions.
            current.oldPriceText.setPaintFlags(current.oldPriceText.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            // The prefix is visible here and hidden in the highlighted row, so each branch sets
            // it.
            current.monthPrefixText.setVisibility(View.VISIBLE);
        }
        return rowView;
    }
}
