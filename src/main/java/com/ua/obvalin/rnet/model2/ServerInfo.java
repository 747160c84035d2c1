/*
 * Holds connection details for one server (host, port, path, user, password, key and language),
 * all as strings. Because the port is a string, no numeric check happens when it is set. Each
 * field has a setter and no getter.
 */
package com.ua.obvalin.rnet.model2;

public class ServerInfo {
    private String host;
    private String port;
    private String path;
    private String user;
    private String password;
    private String key;
    private String language;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
