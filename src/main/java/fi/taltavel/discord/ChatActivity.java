/*
 * Runs a single chat channel: it loads and shows a window of messages, pages older history in when
 * the list is scrolled to the top, and sends, edits, replies to, copies and deletes messages. It
 * also applies live gateway events for creates, updates, deletes, typing and member chunks.
 * Network calls on the shared Account run on throwaway threads. Each result is posted back with
 * runOnUiThread, so the messages Vector, which the adapter also reads, is only changed on the UI
 * thread, and each change is followed by regroupMessages and then notifyDataSetChanged. The
 * activity registers as a gateway listener in onResume and unregisters in onPause and onDestroy,
 * so events arrive only while it is in the foreground.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Vector;

import fi.taltavel.discord.model.MemberRole;
import fi.taltavel.discord.model.Message;
import json.JsonArray;
import json.JsonObject;

public class ChatActivity extends Activity implements GatewayListener
{
    private Account api;
    /**
     * Taken from the launching intent and 0 when absent. A zero value skips role loading and
     * member color handling, and it is also passed to the adapter.
     */
    private long guildId;
    private long channelId;
    private String channelName;
    /**
     * The same Vector instance is handed to MessageAdapter in onCreate, so changing it here and
     * calling notifyDataSetChanged is how the list view updates. It is kept oldest first, and new
     * messages are appended at the end.
     */
    private Vector messages;
    /**
     * Stays null until the initial load finishes in a guild channel, and it is assigned from the
     * loader thread. onGuildMembersChunk does nothing while it is null.
     */
    private Vector memberRoles;
    private MessageAdapter adapter;
    private ListView messageList;
    private View replyPanel;
    private TextView replyToText;
    private ToggleButton pingToggle;
    private ImageButton cancelReplyButton;
    private EditText messageComposer;
    private Button sendButton;
    private TextView typingIndicator;
    /**
     * messagesLoaded is set once the first batch is shown. loadingOlder and sending block the
     * scroll listener from starting a history load while a request is in flight, and sending also
     * rejects a second send or edit.
     */
    private boolean messagesLoaded, loadingOlder, sending;
    /**
     * Time in milliseconds of the last typing notification sent. Starting at 0 means the first
     * non-empty keystroke always sends one.
     */
    private long lastTypingSent;
    /**
     * At most one of these is non-null. Choosing reply clears editTarget, choosing edit clears
     * replyTarget, and cancel or a successful send or edit clears both.
     */
    private Message replyTarget, editTarget;

    /**
     * Display names of users currently shown as typing, with no duplicates. Every change to it is
     * made on the UI thread.
     */
    private final Vector typingUsers = new Vector();
    /**
     * Created during construction on the main thread, so its delayed runnables run on the UI
     * thread and may touch the typing views directly.
     */
    private final Handler handler = new Handler();
    
    // True if the message list is scrolled to the bottom. This is used to determine if new incoming
    // messages should be automatically scrolled into view.
    private boolean atBottom = true;

    /**
     * Used only when the initial load fails. Retry runs the whole loadMessages again, and Close
     * finishes the activity because there is nothing to show without the first batch.
     */
    private void showError(final ApiException error)
    {
        new AlertDialog.Builder(this)
                .setTitle(error.getTitle())
                .setMessage(error.getDescription())
                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        loadMessages();
                    }
                })
                .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Drives the window progress bar that onCreate enables with FEATURE_PROGRESS, switching it to
     * indeterminate mode while a request runs.
     */
    private void setLoading(boolean loading)
    {
        setProgressBarVisibility(loading);
        setProgressBarIndeterminate(loading);
    }

    /**
     * Hides the indicator when nobody is typing. Otherwise it picks one of three strings by count.
     * The null check keeps this from failing if the layout has no typingIndicator view.
     */
    private void updateTypingIndicator()
    {
        if (typingIndicator != null) {
            if (typingUsers.size() == 0) {
                typingIndicator.setVisibility(View.GONE);
            }
            else {
                // For example, with ["Ann"] the single-name string is used, with ["Ann","Bo"] both
                // names fill the two-name string, and with three or more names the generic string
                // is used with no names at all.
                String text = (typingUsers.size() == 1) ? getString(R.string.typing_single, typingUsers.elementAt(0))
                            : (typingUsers.size() == 2) ? getString(R.string.typing_two, typingUsers.elementAt(0), typingUsers.elementAt(1))
                            : getString(R.string.typing_multiple);

                typingIndicator.setText(text);
                typingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty or null names are dropped so they never count toward the indicator.
     */
    private void addTypingUser(final String name)
    {
        if (name == null || name.length() == 0) {
            return;
        }

        if (!typingUsers.contains(name)) {
            typingUsers.addElement(name);
        }

        updateTypingIndicator();

        // Each call schedules its own removal 10 seconds later, and earlier removals are not
        // cancelled. With events at 0 s and 8 s, the name is removed at 10 s, and the removal at
        // 18 s then finds nothing to remove.
        handler.postDelayed(new Runnable() {
            public void run() {
                typingUsers.removeElement(name);
                updateTypingIndicator();
            }
        }, 10000);
    }

    /**
     * The indicator is only redrawn when the name was actually present.
     */
    private void removeTypingUser(String name)
    {
        if (typingUsers.removeElement(name)) {
            updateTypingIndicator();
        }
    }

    /**
     * Recomputes the groupStart flag of every message in list order. This has to run after any
     * insert, remove or replace, because a message's flag depends on its predecessor and on the id
     * of the message that opened the current group.
     */
    private void regroupMessages()
    {
        long groupStartId = 0;
        Message prevMessage = null;

        for (int i=0; i<messages.size(); i++)
        {
            Message msg = (Message)messages.elementAt(i);

            // The first message always opens a group. After that, Message.shouldStartGroup
            // decides, given the previous message and the current group's start id.
            if (prevMessage == null || msg.shouldStartGroup(prevMessage, groupStartId))
            {
                msg.groupStart = true; // Group beginning
                groupStartId = msg.id;
            }
            else
            {
                msg.groupStart = false; // Group continuation
            }

            prevMessage = msg;
        }
    }

    // Load initial set of messages
    private void loadMessages()
    {
        // The composer and send button stay disabled until the first batch arrives or fails, so
        // nothing can be sent into an empty, unloaded list.
        messageComposer.setEnabled(false);
        sendButton.setEnabled(false);
        setLoading(true);

        new Thread()
        { public void run() {
            try
            {
                // Passing 0 where loadOlderMessages passes the oldest message's id requests the
                // latest batch of up to messageLoadCount messages.
                final Vector loaded = api.getMessages(channelId, 0, 0, AppConfig.messageLoadCount);

                // Roles are fetched on the same thread before the UI update. A role failure
                // therefore fails the whole load and shows the retry dialog.
                if (guildId != 0) {
                    memberRoles = api.getRoles(guildId);
                }

                runOnUiThread(new Runnable() { public void run()
                {
                    // The controls are re-enabled before the isFinishing check, so they are
                    // restored even when the result is then discarded.
                    messageComposer.setEnabled(true);
                    sendButton.setEnabled(true);

                    if (isFinishing()) {
                        return;
                    }
                    setLoading(false);

                    // Clearing first lets Retry reload into the same shared Vector without
                    // duplicating entries.
                    messages.clear();
                    messages.addAll(loaded);
                    regroupMessages();

                    adapter.notifyDataSetChanged();
                    if (messages.size() > 0) {
                        // Jumps to the newest message at the end of the list. It is skipped for an
                        // empty channel, where the index would be -1.
                        messageList.setSelection(messages.size()-1);
                    }
                    // Only now may the scroll listener start paging older history.
                    messagesLoaded = true;
                }});
            }
            catch (final ApiException error)
            {
                runOnUiThread(new Runnable() { public void run() {
                    if (isFinishing()) return;
                    setLoading(false);
                    showError(error);
                }});
            }
        }}.start();
    }

    // Load older messages
    private void loadOlderMessages()
    {
        // Set before the thread starts so that repeated onScroll callbacks at the top do not start
        // a second request.
        loadingOlder = true;
        setLoading(true);

        // The scroll listener only calls this when the list holds at least messageLoadCount
        // messages, so the Vector is non-empty here as long as that count is positive.
        final Message oldest = (Message)messages.firstElement(); // The currently "oldest" message

        // The topmost visible Message and its vertical offset
        final int firstVisible = messageList.getFirstVisiblePosition();
        final View child = messageList.getChildAt(0);
        // Saves the pixel offset of the top row so the viewport can be put back after rows are
        // inserted above it. It falls back to 0 when no row is laid out.
        final int offset = child != null? child.getTop() : 0;

        new Thread()
        { public void run() {
            try
            {
                // Load up to N older messages before the selected "oldest" one
                final Vector older = api.getMessages(channelId, oldest.id, 0, AppConfig.messageLoadCount);

                runOnUiThread(new Runnable() { public void run()
                {
                    loadingOlder = false;

                    if (isFinishing()) {
                        return;
                    }
                    setLoading(false);

                    // An empty batch changes nothing, so a later scroll at the top will ask again.
                    if (older.size() > 0)
                    {
                        // Add new messages to beginning of list in reverse order
                        for (int i=older.size()-1; i>=0; i--) {
                            // Inserting from the last element down to index 0, each time at
                            // position 0, keeps the batch in its own order ahead of the existing
                            // messages. For example, older [A,B,C] becomes [A,B,C, …] after
                            // inserting C, then B, then A.
                            messages.insertElementAt(older.elementAt(i), 0);
                        }
                        regroupMessages();

                        // Keeps visual position (e.g. the position the user scrolled to)
                        adapter.notifyDataSetChanged();
                        // After the older batch is inserted at the front, the row that was on top
                        // has moved down by older.size() positions. This call selects firstVisible
                        // + older.size() and restores the saved pixel offset, so the view stays
                        // where the user was reading. For example, 50 older messages with
                        // firstVisible 0 select position 50.
                        messageList.setSelectionFromTop(firstVisible + older.size(), offset);
                    }
                }});
            }
            catch (final ApiException error)
            {
                runOnUiThread(new Runnable() { public void run() {
                    loadingOlder = false;
                    if (isFinishing()) return;
                    setLoading(false);
                    Toast.makeText(ChatActivity.this, "Failed to load older messages: " + error.message, Toast.LENGTH_LONG).show();
                }});
            }
        }}.start();
    }


    // Listener for "send message"
    private void sendMessage()
    {
        // Rejects a second tap while a send or edit is still running, since both share the sending
        // flag.
        if(sending == true) {
            return;
        }

        final String text = messageComposer.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        // Setting sending also stops the scroll listener from paging history until the request
        // finishes.
        sending = true;
        messageComposer.setEnabled(false);
        sendButton.setEnabled(false);
        replyPanel.setVisibility(View.GONE);
        setLoading(true);

        new Thread()
        { public void run() {
            try
            {
                // replyTarget and the ping toggle state are read on the worker thread when the
                // request is made. They are cleared on the UI thread only after success.
                final Message sent = api.sendMessage(channelId, text, replyTarget, pingToggle.isChecked());

                runOnUiThread(new Runnable() { public void run()
                {
                    sending = false;
                    replyTarget = null;
                    editTarget = null;

                    messageComposer.setEnabled(true);
                    sendButton.setEnabled(true);

                    if (isFinishing()) {
                        return;
                    }
                    setLoading(false);

                    // If the message is already in the list (because we received it from the gateway before POST
                    // completed), don't add it again.
                    boolean alreadyExists = false;
                    // Linear search by id, because the gateway can deliver the same message
                    // through onMessageCreate before this POST returns.
                    for (int i=0; i<messages.size(); i++) {
                        if (((Message)messages.elementAt(i)).id == sent.id) {
                            alreadyExists = true;
                            break;
                        }
                    }
                    if (!alreadyExists) {
                        messages.add(sent);
                    }
                    regroupMessages();
                    adapter.notifyDataSetChanged();
                    // Sending always scrolls to the newest message, whatever atBottom says. The
                    // composer is cleared only on success, so on failure the text and target stay
                    // for another try.
                    messageList.setSelection(messages.size()-1);
                    messageComposer.setText("");
                }});
            }
            catch (final ApiException error)
            {
                runOnUiThread(new Runnable() { public void run() {
                    sending = false;
                    
                    messageComposer.setEnabled(true);
                    sendButton.setEnabled(true);

                    if (isFinishing()) return;
                    setLoading(false);

                    error.showError(ChatActivity.this);
                }});
            }
        }}.start();
    }

    /**
     * Same flow and guards as sendMessage, but it replaces the matching list entry with the
     * server's edited message instead of appending one.
     */
    private void editMessage()
    {
        if(sending == true) {
            return;
        }

        final String text = messageComposer.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        sending = true;
        messageComposer.setEnabled(false);
        sendButton.setEnabled(false);
        replyPanel.setVisibility(View.GONE);
        setLoading(true);

        new Thread()
        { public void run() {
            try
            {
                // editTarget is only non-null when the send button routed here. It is cleared on
                // the UI thread after success.
                final Message edited = api.editMessage(editTarget, text);

                runOnUiThread(new Runnable() { public void run()
                {
                    sending = false;
                    replyTarget = null;
                    editTarget = null;

                    messageComposer.setEnabled(true);
                    sendButton.setEnabled(true);

                    if (isFinishing()) {
                        return;
                    }
                    setLoading(false);

                    // Replaces the first entry with the same id. If the message was removed in the
                    // meantime, for example by a gateway delete, the list is left unchanged.
                    for (int i=0; i<messages.size(); i++) {
                        Message current = (Message)messages.elementAt(i);
                        if (current.id == edited.id) {
                            messages.setElementAt(edited, i);
                            break;
                        }
                    }

                    regroupMessages();
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(messages.size()-1);
                    messageComposer.setText("");
                }});
            }
            catch (final ApiException error)
            {
                runOnUiThread(new Runnable() { public void run() {
                    sending = false;
                    
                    messageComposer.setEnabled(true);
                    sendButton.setEnabled(true);

                    if (isFinishing()) return;
                    setLoading(false);

                    error.showError(ChatActivity.this);
                }});
            }
        }}.start();
    }

    // GatewayListener implementation

    @Override
    public void onGatewayReady()
    {
    }
    
    @Override
    public void onGatewayReadyState(JsonArray sessionGuilds)
    {
    }

    @Override
    public void onGuildCreate(JsonObject guild)
    {
    }

    @Override
    public void onGatewayError(String message)
    {
    }

    @Override
    public void onMessageCreate(JsonObject data)
    {
        // The Message is built on the gateway thread. Only the list changes wait for the UI
        // thread.
        final Message message = new Message(data);

        // Events for other channels are ignored, since the gateway reports every channel the
        // account can see.
        if (message.channelId == channelId)
        {
            runOnUiThread(new Runnable() { public void run()
            {
                if (isFinishing()) {
                    return;
                }

                // Avoid adding the message again if it's already in the list (e.g. because we created it, and
                // not received from gateway)
                for (int i=0; i<messages.size(); i++) {
                    if (((Message)messages.elementAt(i)).id == message.id) {
                        return;
                    }
                }

                // Decided before appending, so a user who has scrolled up to read history is not
                // pulled down. An empty list always scrolls.
                boolean shouldScroll = atBottom || messages.size() == 0;
                
                messages.addElement(message);
                regroupMessages();
                adapter.notifyDataSetChanged();

                if (shouldScroll) {
                    messageList.setSelection(messages.size()-1);
                }

                // A user who has just posted is no longer shown as typing.
                removeTypingUser(message.author.name);
            }});
        }
    }

    @Override
    public void onMessageUpdate(JsonObject data)
    {
        // The channel filter parses channel_id as a long to compare it with channelId.
        long msgChannelId = Long.parseLong(data.optString("channel_id", null));
        if (msgChannelId == channelId)
        {
            final long messageId = Long.parseLong(data.getString("id"));
            // content may be absent from an update event. In that case only the edited mark
            // changes and the old text is kept.
            final String content = data.optString("content", null);

            runOnUiThread(new Runnable() { public void run()
            {
                if (isFinishing()) {
                    return;
                }

                for (int i=0; i<messages.size(); i++)
                {
                    Message m = (Message)messages.elementAt(i);
                    if (m.id == messageId)
                    {
                        // The local Message is changed in place, so any object holding the same
                        // reference sees the new text too.
                        m.isEdited = true;

                        if (content != null) {
                            m.content = content;
                        }

                        regroupMessages();
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }});
        }
    }

    @Override
    public void onMessageDelete(JsonObject data)
    {
        // Same channel filter as onMessageUpdate. The message is found by id and the first match
        // is removed.
        long msgChannelId = Long.parseLong(data.optString("channel_id", null));
        if (msgChannelId == channelId)
        {
            final long messageId = Long.parseLong(data.getString("id"));

            runOnUiThread(new Runnable() { public void run()
            {
                if (isFinishing()) {
                    return;
                }

                for (int i=0; i<messages.size(); i++)
                {
                    if (((Message)messages.elementAt(i)).id == messageId)
                    {
                        messages.removeElementAt(i);
                        regroupMessages();
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }});
        }
    }

    @Override
    public void onTypingStart(JsonObject data)
    {
        // A typing event for this channel starts a display name lookup through the nested
        // member.user object.
        long msgChannelId = Long.parseLong(data.optString("channel_id", null));
        if (msgChannelId == channelId)
        {
            String displayName = null;
            
            // Try to get the display name of the user
            try
            {
                // Any missing nested object or field throws and lands in the empty catch, leaving
                // displayName null. The user id check also returns early for the account's own
                // typing.
                JsonObject user = data.getJsonObject("member").getJsonObject("user");
                if (Long.parseLong(user.getString("id")) == api.getUserId()) {
                    return; // Don't show own typing status
                }
                // global_name is preferred, then username, and the channel name is used if neither
                // is present.
                displayName = user.optString("global_name", null);
                if (displayName == null) {
                    displayName = user.optString("username", null);
                }
            }
            catch (Exception e) { } // Tolerate missing field errors
            
            // Fall back to channel name if no display name
            if (displayName == null) displayName = channelName;
            // Gives up when no usable name is left, matching the empty check in addTypingUser.
            if (displayName == null || displayName.length() == 0) return;

            final String typer = displayName;

            runOnUiThread(new Runnable() { public void run()
            {
                if (isFinishing()) {
                    return;
                }
                addTypingUser(typer);
            }});
        }
    }

    @Override
    public void onGuildMembersChunk(JsonObject data)
    {
        // Skipped outside guilds and before roles are loaded, since member colors are derived from
        // memberRoles.
        if (guildId == 0 || memberRoles == null) {
            return;
        }
        final JsonArray members = data.getJsonArray("members");
        final long guild = Long.parseLong(data.getString("guild_id"));
        final JsonArray notFound = data.getJsonArray("not_found");

        runOnUiThread(new Runnable() { public void run()
        {
            if (isFinishing()) {
                return;
            }

            for (int i=0; i<notFound.getLength(); i++)
            {
                // Users listed as not found get color 0. The key passed to setColor is the user id
                // plus the guild id, the same expression used for found members below.
                MemberRoles.setColor(Long.parseLong(notFound.getString(i))+guild, 0);
                adapter.notifyDataSetChanged();
            }

            for (int i=0; i<members.getLength(); i++)
            {
                JsonObject member = members.getJsonObject(i);

                // Convert role names to color
                JsonArray roles = member.getJsonArray("roles");

                int color = 0;

                // The member gets the color of the first role in memberRoles order whose id
                // appears in the member's roles array. It stays 0 when none match.
                for (int j=0; j<memberRoles.size(); j++)
                {
                    MemberRole r = (MemberRole)memberRoles.elementAt(j);
                    if (roles.indexOf(Long.toString(r.id)) != -1)
                    {
                        color = r.color;
                        break;
                    }
                }

                // Each member's color is keyed the same way as the not_found entries. The adapter
                // is refreshed after every entry.
                MemberRoles.setColor(Long.parseLong(member.getJsonObject("user").getString("id"))+guild, color);
                adapter.notifyDataSetChanged();
            }
        }});

        // Cleared on the gateway thread right after the UI work is posted, so it can become false
        // before the colors above are applied.
        MemberRoles.requestPending = false;
    }

    @Override
    public void onGuildUpdate(JsonObject guild)
    {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu info gives the adapter position of the long-pressed row, and the message there
        // is captured as final for the delete thread.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final Message message = (Message)messageList.getItemAtPosition(info.position);

        switch (item.getItemId())
        {
        case R.id.messageReply:
            // Reply mode shows the ping toggle, whose state sendMessage passes along with the
            // reply target.
            replyTarget = message;
            editTarget = null;
            replyPanel.setVisibility(View.VISIBLE);
            pingToggle.setVisibility(View.VISIBLE);
            // The reply_to string is rendered as HTML with the author's name inserted.
            replyToText.setText(Html.fromHtml(getResources().getString(R.string.reply_to, message.author.name)));
            return true;

        case R.id.messageCopy:
            // Uses the android.text ClipboardManager and copies the raw message content.
            ClipboardManager cb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            cb.setText(message.content);
            Toast.makeText(ChatActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            return true;

        case R.id.messageEdit:
            replyTarget = null;
            editTarget = message;
            replyPanel.setVisibility(View.VISIBLE);
            // Edit mode hides the ping toggle and preloads the composer with the current text. The
            // send button routes to editMessage while editTarget is set.
            pingToggle.setVisibility(View.GONE);
            replyToText.setText(R.string.editing_message);
            messageComposer.setText(message.content);
            return true;

        case R.id.messageDelete:
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_message)
                    .setMessage(R.string.message_delete_warning)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            setLoading(true);

                            new Thread()
                            { public void run() {
                                try
                                {
                                    // Runs on a worker thread only after the user confirms.
                                    // Cancelling the dialog does nothing.
                                    api.deleteMessage(message);

                                    runOnUiThread(new Runnable() { public void run()
                                    {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        setLoading(false);

                                        // Delete from list if it's not gone already (e.g. because we already
                                        // received a "MESSAGE_DELETE" from gateway)
                                        if (messages.contains(message))
                                        {
                                            // Removal uses the captured object reference. The
                                            // contains check covers the case where a gateway
                                            // MESSAGE_DELETE already removed it by id.
                                            messages.removeElement(message);
                                            regroupMessages();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }});
                                }
                                catch (final ApiException error)
                                {
                                    runOnUiThread(new Runnable() { public void run() {
                                        if (isFinishing()) return;
                                        setLoading(false);
                                        Toast.makeText(ChatActivity.this, "Failed to delete message: " + error.message, Toast.LENGTH_LONG).show();
                                    }});
                                }
                            }}.start();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // The item is reported handled as soon as the dialog is shown, before the delete
            // outcome is known.
            return true;

        // Unknown menu items only show a toast and fall through so that false is returned.
        default:
            Toast.makeText(this, "Unimplemented: " + item.getTitle(), Toast.LENGTH_LONG).show();
            break;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that it takes effect for this activity's
        // views.
        ActivityHelper.applyTheme(this);
    
        super.onCreate(savedInstanceState);

        // The progress feature has to be requested before setContentView, or setLoading's progress
        // bar calls have nothing to drive.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.chat);

        api = AccountStore.getSelected();
        // Without a selected account every API call would fail. Returning here also leaves
        // messages null, which onResume checks for.
        if (api == null)
        {
            // Not logged in
            finish();
            return;
        }
        messages = new Vector();
        messageList = (ListView)findViewById(R.id.messageList);
        replyPanel = findViewById(R.id.reply_panel);
        replyToText = (TextView)findViewById(R.id.reply_to);
        pingToggle = (ToggleButton)findViewById(R.id.ping_toggle);
        cancelReplyButton = (ImageButton)findViewById(R.id.cancel_reply);
        messageComposer = (EditText)findViewById(R.id.messageComposer);
        sendButton = (Button)findViewById(R.id.sendButton);
        typingIndicator = (TextView)findViewById(R.id.typingIndicator);

        registerForContextMenu(messageList);

        // Missing extras default to 0, or null for the name. Without a name the default title and
        // hint stay in place.
        guildId = getIntent().getLongExtra("guildId", 0);
        channelId = getIntent().getLongExtra("channelId", 0);
        channelName = getIntent().getStringExtra("channelName");

        if (channelName != null) {
            setTitle(channelName);
            messageComposer.setHint(getResources().getString(R.string.msg_composer_hint, channelName));
        }
        // The adapter shares the messages Vector and also receives the account and guild id.
        adapter = new MessageAdapter(this, messages, api, guildId);
        messageList.setAdapter(adapter);

        // Handle events
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The mode is picked from editTarget at the moment of the click.
                if (editTarget != null) editMessage();
                else sendMessage();
            }
        });
        
        messageComposer.addTextChangedListener(new TextWatcher() 
        {
            public void afterTextChanged(Editable s)
            {
                // Typing notifications are only sent when enabled in AppConfig and the composer is
                // not empty, so clearing the field sends nothing.
                if (AppConfig.sendTypingIndicator && s.length() != 0)
                {
                    long now = System.currentTimeMillis();
                    // Throttles notifications to at most one per 10 seconds. Keystrokes at t, t+4
                    // s and t+11 s send at t and at t+11 s. sendTyping is called here on the UI
                    // thread.
                    if (now - lastTypingSent >= 10000)
                    {
                        lastTypingSent = now;
                        api.sendTyping(channelId);
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        cancelReplyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Only edit mode clears the composer, since it was filled with the old text. Text
                // typed for a reply is kept.
                if (editTarget != null) {
                    messageComposer.setText("");
                }
                replyTarget = null;
                editTarget = null;
                replyPanel.setVisibility(View.GONE);
            }
        });

        // Detect whether the ListView is scrolled to the bottom; if not, incoming messages won't scroll the channel
        messageList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // For example, with 100 items, the first visible at 90 and 10 visible, 90+10 >=
                // 100 gives atBottom true. The history load needs a loaded list, no request in
                // flight, the top row visible, and at least messageLoadCount messages.
                atBottom = (totalItemCount == 0 || (firstVisibleItem + visibleItemCount >= totalItemCount));

                // Check whether the user has scrolled to the beginning of the message list, and load older
                // messages if needed. 
                if (messagesLoaded && !loadingOlder && !sending && firstVisibleItem == 0 && messages.size() >= AppConfig.messageLoadCount)
                {
                    loadOlderMessages();
                }
            }
        });

        // Load messages
        loadMessages();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Edit and delete are hidden by the checks below rather than left out of the menu
        // resource.
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message, menu);

        // Don't show "edit" option for messages that can't be edited
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Message m = (Message)messageList.getItemAtPosition(info.position);
        // Messages flagged notEditable lose the edit entry whatever their author.
        if (m.notEditable) {
            menu.findItem(R.id.messageEdit).setVisible(false);
        }

        // Don't show "edit" and "delete" options for other users' messages
        try
        {
            // Messages by other users lose both edit and delete. An exception here leaves the
            // items as they were.
            if (m.author.id != api.getUserId()) {
                menu.findItem(R.id.messageEdit).setVisible(false);
                menu.findItem(R.id.messageDelete).setVisible(false);
            }
        }
        catch (Exception e) {}
    }

    @Override
    protected void onDestroy()
    {
        // just in case...
        GatewayConnection.removeListener(this);
        // The null token removes every pending typing expiry runnable, so none runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Events stop while the activity is paused, so any change made in the background is only
        // picked up through the refresh in onResume.
        GatewayConnection.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Skipped when ActivityHelper reports a restart, and when onCreate finished early without
        // creating messages. Otherwise each message is refreshed and redrawn before the listener
        // is registered again.
        if (!ActivityHelper.isRestarting(this) && messages != null)
        {
            for (int i = 0; i < messages.size(); i++)
            {
                ((Message)messages.elementAt(i)).refresh();
            }
            if (adapter != null) adapter.notifyDataSetChanged();
            GatewayConnection.addListener(this);
        }
    }
}
