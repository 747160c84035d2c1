package com.crashlytics.android.a;

interface ad extends a.a.a.a.a.d.e {

    void a();

    /**
     * Implementations receive the config together with a user string.
     */
    void a(a.a.a.a.a.g.b_2 config, String user);

    void a(ae.a_2 takeAction);

    void b();
}
