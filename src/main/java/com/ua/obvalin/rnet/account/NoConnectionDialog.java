/*
 * Full-screen fragment with Retry and Close buttons that stands in for the activity's content
 * after a request fails. show removes any visible fragment tagged "dialog" and puts a new one in
 * place, holding the failed call and the arguments it was sent with. Retry removes the fragment
 * and resends a copy of the call. Close starts CloseActivity in a cleared task and finishes the
 * current activity.
 */
package com.ua.obvalin.rnet.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.activities.common.CloseActivity;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;

import retrofit2.Call;

/**
 * Holds a failed call together with its listener, kind and mode, so Retry can send a copy of that
 * call through AppUtils.sendRequestAsync.
 */
public class NoConnectionDialog<T extends GeneratedMessage> extends Fragment {

    /**
     * A Retrofit Call can run only once, so retry sends a clone of it rather than this instance.
     */
    private Call<T> call;
    private ResponseListener listener;
    /**
     * Passed back as the third argument of sendRequestAsync, the id a listener such as
     * MovieListFragment switches on in onResponse.
     */
    private int requestKind;
    private int requestMode;

    private static <T extends GeneratedMessage> NoConnectionDialog create(Call<T> call,
                                                                          ResponseListener listener,
                                                                          int requestKind,
                                                                          int requestMode) {
        // Fields are set directly on the new instance; show is the only caller here.
        NoConnectionDialog dialog = new NoConnectionDialog<>();
        dialog.call = call;
        dialog.listener = listener;
        dialog.requestKind = requestKind;
        dialog.requestMode = requestMode;
        return dialog;
    }

    public static <T extends GeneratedMessage> void show(AppCompatActivity activity,
                                                         Call<T> call,
                                                         ResponseListener listener,
                                                         int requestKind,
                                                         int requestMode) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        final Fragment fragmentPopup = fm.findFragmentByTag("dialog");
        // A visible fragment tagged "dialog" is removed first, so only one is in place at a time.
        if (fragmentPopup != null && fragmentPopup.isVisible()) {
            fm.beginTransaction().hide(fragmentPopup).remove(fragmentPopup).commit();
        }
        NoConnectionDialog noConnectionDialog = create(call, listener, requestKind, requestMode);
        // The new fragment replaces android.R.id.content, and the transaction goes on the back
        // stack so Back reverses it.
        fm.beginTransaction().add(noConnectionDialog, "dialog").addToBackStack(null).replace(android.R.id.content, noConnectionDialog, "dialog").commit();
    }

    /**
     * Does nothing while call is null. A cancelled call is not resubmitted; otherwise a copy of it
     * goes back with the original listener, kind and mode.
     */
    private void retry() {
        if (call != null) {
            // The fragment removes itself before the resend, whether or not the call is then sent
            // again.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            if (call.isCanceled()) {
                return;
            }
            AppUtils.sendRequestAsync(call.clone(), listener, requestKind, requestMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_no_connection, container, false);
        view.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        view.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CloseActivity.class);
                // Together these flags clear the existing task, so CloseActivity starts with no
                // other activity under it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final Fragment fragmentPopup = fm.findFragmentByTag("dialog");
        // When the tagged fragment is visible, this fragment is removed and added again under the
        // same tag in two separate commits.
        if (fragmentPopup != null && fragmentPopup.isVisible()) {
            fm.beginTransaction().remove(this).commit();
            fm.beginTransaction().add(this, "dialog").commit();
        }
    }
}
