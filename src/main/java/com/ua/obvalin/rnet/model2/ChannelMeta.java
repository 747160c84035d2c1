/*
 * Pairs a channel id with a name; both are set through setters and neither has a getter.
 */
package com.ua.obvalin.rnet.model2;

public class ChannelMeta {
    private int channelId;
    private String name;

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
