/*
 * Shows the selected account's guilds followed by its direct-message channels, and opens
 * ChannelListActivity for a guild or ChatActivity for a channel. Loading runs on a background
 * thread. It connects the account while its user id is still 0, fetches both lists, and then
 * replaces items and the adapter's labels together on the UI thread, so that each adapter position
 * matches the same entry in items.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.taltavel.discord.model.Channel;
import fi.taltavel.discord.model.Guild;

import java.util.Vector;

/**
 * The selected account's guilds followed by its direct messages.
 */
public class MainActivity extends Activity {
    private Account account;
    // Guild and Channel entries, in list order
    private final Vector items = new Vector();
    private ArrayAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        account = AccountStore.getSelected();
        // With no account selected, the screen closes at once, before the list is set up or a load
        // starts.
        if (account == null) {
            finish();
            return;
        }

        ListView list = (ListView)findViewById(R.id.mainList);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items and the adapter are filled in the same order, so the clicked position
                // indexes items directly.
                Object item = items.elementAt(position);
                Intent intent;
                if (item instanceof Guild) {
                    Guild guild = (Guild)item;
                    intent = new Intent(MainActivity.this, ChannelListActivity.class);
                    intent.putExtra("guildId", guild.id);
                    intent.putExtra("guildName", guild.name);
                } else {
                    Channel channel = (Channel)item;
                    intent = new Intent(MainActivity.this, ChatActivity.class);
                    // A guild id of 0 marks the chat as outside any guild.
                    intent.putExtra("guildId", 0L);
                    intent.putExtra("channelId", channel.id);
                    intent.putExtra("channelName", channel.name);
                }
                startActivity(intent);
            }
        });

        load();
    }

    private void load() {
        new Thread() {
            public void run() {
                try {
                    // Connect once per run of the app
                    if (account.getUserId() == 0) {
                        account.connect();
                    }
                    // Guilds come first, then direct messages; the list keeps this order.
                    final Vector loaded = new Vector(account.getGuilds());
                    loaded.addAll(account.getDirectMessages());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The activity may have closed while the requests ran, and then
                            // nothing is changed.
                            if (isFinishing()) return;
                            items.clear();
                            items.addAll(loaded);
                            adapter.clear();
                            for (int i = 0; i < items.size(); i++) {
                                Object item = items.elementAt(i);
                                adapter.add(item instanceof Guild ? ((Guild)item).name : ((Channel)item).name);
                            }
                        }
                    });
                } catch (final ApiException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The dialog is skipped once the activity is finishing, since its
                            // window is going away.
                            if (!isFinishing()) e.showError(MainActivity.this);
                        }
                    });
                }
            }
        }.start();
    }
}
