/*
 * Holds a general URL plus separate HLS and DASH addresses, each read and written on its own. It
 * is Serializable, which lets the StreamInfo that stores it be serialized too.
 */
package com.ua.obvalin.rnet.model2;

import java.io.Serializable;

public class ChannelUrls implements Serializable {
    private String url;
    private String hls;
    private String dash;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHls(String hls) {
        this.hls = hls;
    }

    public void setDash(String dash) {
        this.dash = dash;
    }

    public String getHls() {
        return hls;
    }

    public String getDash() {
        return dash;
    }
}
