package com.crashlytics.android.a;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

class aa extends a.a.a.a.a.d.b_2<ae> {

    private a.a.a.a.a.g.b_2 g;

    aa(Context context, ag tapEventFileStore, a.a.a.a.a.b.k packageInfo,
       a.a.a.a.a.d.c_2 retryManager) throws IOException {
        super(context, tapEventFileStore, packageInfo, retryManager, 100);
    }

    @Override
    protected String a() {
        // A random UUID keeps each generated name distinct; names always end in ".tap".
        return "sa_" + UUID.randomUUID().toString() + "_" + c.a() + ".tap";
    }

    void a(a.a.a.a.a.g.b_2 config) {
        this.g = config;
    }

    @Override
    protected int b() {
        // Until a config is set, both values fall back to the superclass.
        return g == null ? super.b() : g.e;
    }

    @Override
    protected int c() {
        return g == null ? super.c() : g.c;
    }
}
