/*
 * Holds one auth string, which can be set but has no getter.
 */
package com.ua.obvalin.rnet.model2;

public class AuthInfo {
    private String auth;

    public void setAuth(String auth) {
        this.auth = auth;
    }
}
