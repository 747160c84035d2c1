/*
 * Holds a login, password and token together with their ServerInfo. Only the login can be read
 * back; the server, password and token have setters but no getters.
 */
package com.ua.obvalin.rnet.model2;

public class UserInfo {
    private ServerInfo server;
    private String login;
    private String password;
    private String token;

    public String getLogin() {
        return login;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
