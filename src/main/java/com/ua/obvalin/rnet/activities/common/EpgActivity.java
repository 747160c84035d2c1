/*
 * Fills a single ListView with text rows built from the shared static TvPlayerActivity.channels,
 * in one of two modes chosen by the index in the intent. A valid index gives that channel's guide
 * rows. Any other index gives the channel names, plus a click handler that starts another instance
 * of this activity with the clicked row's position as the index. Row positions match channel
 * indexes because the rows are added in list order.
 */
package com.ua.obvalin.rnet.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.TimeApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The programme guide of one channel of TvPlayerActivity.channels, the one at the index in the
 * "selectedChannel" extra: start time and title of each programme. Started without that extra, it
 * lists the channels, and a tap on one opens its guide.
 */
public class EpgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        // An unset channel list is treated as empty, so the screen shows an empty list instead of
        // failing.
        final List<ChannelApi.Channel> channels = TvPlayerActivity.channels != null
                ? TvPlayerActivity.channels : new ArrayList<ChannelApi.Channel>();
        // The value is -1 when the extra is missing, which falls into the channel-list mode below.
        int selectedChannel = getIntent().getIntExtra("selectedChannel", -1);
        List<String> rows = new ArrayList<>();

        // An index out of range, such as 5 with 3 channels, also shows the channel list.
        if (selectedChannel >= 0 && selectedChannel < channels.size()) {
            ChannelApi.Channel channel = channels.get(selectedChannel);
            setTitle(channel.name);
            if (channel.epgMap != null) {
                // Each row is the formatted start time, two spaces, then the entry text, in
                // whatever order the map's values() yields.
                for (ChannelApi.EpgEntry entry : channel.epgMap.values()) {
                    rows.add(TimeApi.formatTimeOfDay(entry.timeStart) + "  " + entry.text);
                }
            }
        } else {
            for (ChannelApi.Channel channel : channels) {
                rows.add(channel.name);
            }
            // The click handler is set only in list mode, so guide rows do nothing when tapped.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(EpgActivity.this, EpgActivity.class);
                    intent.putExtra("selectedChannel", position);
                    startActivity(intent);
                }
            });
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
