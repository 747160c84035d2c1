package com.ua.obvalin.rnet.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.m;
import android.support.v7.app.c_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.activities.common.CloseActivity;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.callbacks.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;

/**
 * Holds a failed call together with its listener, kind and mode, so Retry can hand that same call
 * back to AppUtils.executeCall.
 */
public class NoConnectionDialog<T extends GeneratedMessage> extends h {

    private d.b_2<T> call;
    private ResponseListener listener;
    private int requestKind;
    private int requestMode;

    private static <T extends GeneratedMessage> NoConnectionDialog create(d.b_2<T> call,
                                                                          ResponseListener listener,
                                                                          int requestKind,
                                                                          int requestMode) {
        NoConnectionDialog dialog = new NoConnectionDialog<>();
        dialog.call = call;
        dialog.listener = listener;
        dialog.requestKind = requestKind;
        dialog.requestMode = requestMode;
        return dialog;
    }

    /**
     * Whatever is registered under the "dialog" tag is handled before this one is added under the
     * same tag; onConfigurationChanged looks it up by that tag.
     */
    public static <T extends GeneratedMessage> void show(c_2 activity,
                                                         d.b_2<T> call,
                                                         ResponseListener listener,
                                                         int requestKind,
                                                         int requestMode) {
        final m fm = activity.f();
        final h fragmentPopup = fm.a("dialog");
        if (fragmentPopup != null && fragmentPopup.u()) {
            fm.a().b(fragmentPopup).a(fragmentPopup).c();
        }
        NoConnectionDialog noConnectionDialog = create(call, listener, requestKind, requestMode);
        fm.a().a(noConnectionDialog, "dialog").a((String) null).a(android.R.id.content, noConnectionDialog, "dialog").c();
    }

    /**
     * Does nothing while call is null. When call.a() is true the call is not resubmitted;
     * otherwise it goes back with the original listener, kind and mode.
     */
    private void retry() {
        if (call != null) {
            n().f().a().a(this).c();
            if (call.a()) {
                return;
            }
            AppUtils.executeCall(call, listener, requestKind, requestMode);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
                // the pair empties the current task so CloseActivity starts alone in a fresh one.
                Intent intent = new Intent(n(), CloseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                a(intent);
                n().finish();
            }
        });
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final m fm = n().f();
        final h fragmentPopup = fm.a("dialog");
        if (fragmentPopup != null && fragmentPopup.u()) {
            fm.a().a(this).c();
            fm.a().a(this, "dialog").c();
        }
    }
}
