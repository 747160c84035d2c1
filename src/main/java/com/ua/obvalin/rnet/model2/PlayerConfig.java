/*
 * Collects the settings handed to a player: urls, width and height, MIME type, position, volume,
 * bitrate, login, password and token, title, subtitle, thumbnail and poster, DRM urls with a
 * license URL, and an extras map. Only title, subtitle, thumbnail and poster can be read back;
 * every other field has a setter only. Lists and the map are kept as the passed references, not
 * copied.
 */
package com.ua.obvalin.rnet.model2;

import java.util.HashMap;
import java.util.List;

public class PlayerConfig {
    private List<String> urls;
    private int width;
    private int height;
    private String mimeType;
    private int position;
    private int volume;
    private int bitrate;
    private String login;
    private String password;
    private String token;
    private String title;
    private String subtitle;
    private String thumbnail;
    private String poster;

    /**
     * Kept apart from urls; the two lists are set separately and neither replaces the other.
     */
    private List<String> drmUrls;
    private String drmLicenseUrl;

    /**
     * A raw HashMap, so its keys and values are unchecked Object types.
     */
    private HashMap extras;

    public String getTitle() {
        return title;
    }

    public void setExtras(HashMap extras) {
        this.extras = extras;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setDrmUrls(List<String> drmUrls) {
        this.drmUrls = drmUrls;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getPoster() {
        return poster;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDrmLicenseUrl(String drmLicenseUrl) {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }
}
