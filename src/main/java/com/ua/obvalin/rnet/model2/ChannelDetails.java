/*
 * Groups a channel's name, alias, logo, genre, position and total with lists of UserInfo groups,
 * AuthInfo options, StreamInfo streams and ChannelMeta metas, plus a primary ChannelUrls. Every
 * field has a setter, but only groups has a getter. Lists are stored by reference, so later
 * changes to a passed list show through getGroups.
 */
package com.ua.obvalin.rnet.model2;

import java.util.List;

public class ChannelDetails {
    private List<UserInfo> groups;
    private int total;
    private List<AuthInfo> options;
    private ChannelUrls primaryUrl;
    private String name;
    private List<StreamInfo> streams;
    private int position;
    private String alias;
    private List<ChannelMeta> metas;
    private String logo;
    private String genre;

    public List<UserInfo> getGroups() {
        return groups;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPrimaryUrl(ChannelUrls primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptions(List<AuthInfo> options) {
        this.options = options;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setMetas(List<ChannelMeta> metas) {
        this.metas = metas;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setStreams(List<StreamInfo> streams) {
        this.streams = streams;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setGroups(List<UserInfo> groups) {
        this.groups = groups;
    }
}
