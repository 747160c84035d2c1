/*
 * Describes one stream by id, title and description, together with a ChannelUrls holding its URL,
 * HLS and DASH strings. Every field has both a getter and a setter. Serializing it works because
 * the stored ChannelUrls is Serializable as well.
 */
package com.ua.obvalin.rnet.model2;

import java.io.Serializable;

public class StreamInfo implements Serializable {
    private int streamId;
    private ChannelUrls channel;
    private String title;
    private String description;

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setChannel(ChannelUrls channel) {
        this.channel = channel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ChannelUrls getChannel() {
        return channel;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
