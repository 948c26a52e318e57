/*
 * Shows the channels of one guild, whose id and name arrive as intent extras, under category
 * headers. loadChannels fetches the groups on a worker thread through the selected account, first
 * sending a gateway subscription for typing events once per guild, and posts either the result or
 * the error back to the UI thread. showChannels flattens each returned Guild group into header and
 * channel rows in the items vector, which ChannelAdapter and the click listener both index.
 * Tapping a supported channel opens ChatActivity with the guild and channel ids.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.taltavel.discord.model.Channel;
import fi.taltavel.discord.model.Guild;
import json.JsonObject;

import java.util.Vector;

public class ChannelListActivity extends Activity {

    /**
     * Defaults to 0 when the intent has no "guildId" extra.
     */
    private long guildId;
    /**
     * onCreate finishes the activity when no account is selected, so the other methods treat this
     * as non-null.
     */
    private Account client;
    private Vector channels;
    private ListView channelList;

    /**
     * Flattened display rows; the adapter and the click listener index the same vector, so a
     * position means the same row in both.
     */
    private Vector items;
    /**
     * A header row has isCategory set and only a label; a channel row has channel set and its name
     * as label.
     */
    private static class ChannelItem {
        boolean isCategory;
        String label;
        Channel channel;
    }

    private class ChannelAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
    
        public ChannelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
    
        /**
         * Two view types keep recycling apart: getItemViewType returns 0 for headers and 1 for
         * channels, so a convertView always comes from the matching layout.
         */
        public int getViewTypeCount() {
            return 2;
        }
    
        public long getItemId(int position) {
            return position;
        }
    
        public int getItemViewType(int position) {
            ChannelItem item = (ChannelItem)items.elementAt(position);
            return item.isCategory ? 0 : 1;
        }
    
        public int getCount() {
            return items.size();
        }
    
        public Object getItem(int position) {
            return items.elementAt(position);
        }
    
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ChannelItem item = (ChannelItem)items.elementAt(position);

            // Inflation happens only without a recycled view; a recycled one already has the right
            // layout, and just its text is replaced below.
            if(view == null) {
                if(item.isCategory) {
                    view = inflater.inflate(R.layout.category_header, parent, false);
                } else {
                    view = inflater.inflate(R.layout.channel_row, parent, false);
                }
            }
            ((TextView)view).setText(item.label);
            return view;
        }

        /**
         * Headers are disabled, so the list does not treat them as clickable rows.
         */
        public boolean isEnabled(int position) {
            ChannelItem item = (ChannelItem)items.elementAt(position);
            return !item.isCategory;
        }
    }

    private void loadChannels(final long guildId) {
        setLoading(true);
        new Thread() {
            public void run() {
                try {
                    // Tell Discord whether we want to receive typing notifications on this guild
                    if(client.isGatewayConnected() && client.subscribedGuilds.indexOf(guildId) == -1) {
                        JsonObject d = new JsonObject();
                        d.put("typing", true);

                        JsonObject subscriptions = new JsonObject();
                        subscriptions.putObject(Long.toString(guildId), d);

                        JsonObject settings = new JsonObject();
                        settings.putObject("subscriptions", subscriptions);

                        JsonObject gateway = new JsonObject();
                        // The message built is
                        // {"op":37,"d":{"subscriptions":{"<guildId>":{"typing":true}}}}, e.g. key
                        // "123" for guild 123.
                        gateway.put("op", 37);
                        gateway.putObject("d", settings);

                        client.gatewayConnection.send(gateway);
                        // Recorded after the send call so later loads of this guild for this
                        // account skip the subscription.
                        client.subscribedGuilds.addElement(guildId);
                    }

                    final Vector result = client.getChannels(guildId);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Results arriving after the user left are dropped instead of touching
                            // a finishing activity.
                            if(!ChannelListActivity.this.isFinishing()) {
                                showChannels(result);
                            }
                        }
                    });
                } catch(final ApiException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(!ChannelListActivity.this.isFinishing()) {
                                // The spinner is stopped here on failure; on success showChannels
                                // stops it.
                                setLoading(false);
                                showError(e);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void showError(ApiException e) {
        new AlertDialog.Builder(this)
            .setTitle(e.getTitle())
            .setMessage(e.getDescription())
            .setPositiveButton(R.string.action_retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reloads the same guild from the guildId field.
                        loadChannels(guildId);
                    }
                }
            )
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    private void showChannels(Vector guilds) {
        setLoading(false);
        channels = guilds;

        // Rows are rebuilt from scratch, so a reload does not duplicate them; the adapter is
        // notified after the loop.
        items.clear();

        for(int i = 0; i < guilds.size(); i++) {
            Guild g = (Guild)guilds.elementAt(i);

            // A group with a null name gets no header. E.g. groups [null: general] and [Voice:
            // lounge] give rows general, header Voice, lounge.
            if(g.name != null) {
                ChannelItem item = new ChannelItem();
                item.isCategory = true;
                item.label = g.name;
                items.add(item);
            }

            for(int j = 0; j < g.channels.size(); j++) {
                ChannelItem item = new ChannelItem();
                item.channel = (Channel)g.channels.elementAt(j);
                item.label = item.channel.name;
                items.add(item);
            }
        }

        ((ChannelAdapter)channelList.getAdapter()).notifyDataSetChanged();
    }

    private void setLoading(boolean b) {
        // Uses the progress window feature requested in onCreate.
        setProgressBarVisibility(b);
        setProgressBarIndeterminate(b);
    }

    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);
        
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.channel_list);

        client = AccountStore.getSelected();
        // Returns before any views or listeners are set up, so nothing else runs without an
        // account.
        if(client == null) {
            finish();
            return;
        }

        guildId = getIntent().getLongExtra("guildId", 0);
        String guildName = getIntent().getStringExtra("guildName");
        if(guildName != null) {
            setTitle(guildName);
        }

        channelList = (ListView)findViewById(R.id.channelList);
        // items and the adapter exist before loadChannels, because showChannels fills items and
        // casts the list's adapter.
        items = new Vector();
        channelList.setAdapter(new ChannelAdapter(this));
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelItem item = (ChannelItem)items.elementAt(position);

                if(!item.isCategory) { // (listener should never be called for category items anyway)
                    Channel channel = item.channel;
                    
                    // Unsupported channel types get a toast and no navigation.
                    if(!channel.isSupported()) {
                        Toast.makeText(ChannelListActivity.this,
                            "This channel type is not supported yet",
                            Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(ChannelListActivity.this, ChatActivity.class);
                        intent.putExtra("guildId", guildId);
                        intent.putExtra("channelId", channel.id);
                        intent.putExtra("channelName", channel.name);
                        startActivity(intent);
                    }
                }
            }
        });

        loadChannels(guildId);
    }
    
}
