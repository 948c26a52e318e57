package fi.taltavel.discord;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.taltavel.discord.model.Message;
import json.JsonArray;
import json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Rows of a chat: the author and time where a group starts, the rendered content and an edited mark.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    private final Vector messages;
    private final Account account;
    private final long guildId;
    private final LayoutInflater inflater;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public MessageAdapter(Context context, Vector messages, Account account, long guildId) {
        this.context = context;
        this.messages = messages;
        this.account = account;
        this.guildId = guildId;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.elementAt(position);
    }

    // The list may ask for a stale position after rows were removed
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.message_row, parent, false);
            // Only touches that start on a link are handled by the text; the rest reach the list
            ((TextView)view.findViewById(R.id.messageContent))
                .setMovementMethod(LinkTextView.LinkTouchMovementMethod.getInstance());
            // The theme's colour, for names without a role colour
            TextView author = (TextView)view.findViewById(R.id.messageAuthor);
            author.setTag(author.getTextColors());
        }
        Message message = (Message)messages.elementAt(position);

        View header = view.findViewById(R.id.messageHeader);
        if (message.groupStart) {
            TextView author = (TextView)view.findViewById(R.id.messageAuthor);
            author.setText(message.author.name);
            int color = 0;
            if (guildId != 0) {
                long key = message.author.id + guildId;
                if (MemberRoles.has(key)) {
                    color = MemberRoles.getColor(key);
                } else {
                    requestMembers();
                }
            }
            if (color != 0) {
                author.setTextColor(0xFF000000 | color);
            } else {
                author.setTextColor((ColorStateList)author.getTag());
            }
            ((TextView)view.findViewById(R.id.messageTime)).setText(timeFormat.format(new Date(message.timestamp)));
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        TextView content = (TextView)view.findViewById(R.id.messageContent);
        // The rendering is kept until refresh() or until the content is replaced (an edit)
        if (message.rendered == null || message.renderedContent != message.content) {
            message.rendered = new MarkdownSpanBuilder(context, message, account.getCdnUrl(), content).render(message.content);
            message.renderedContent = message.content;
        }
        content.setText(message.rendered);

        view.findViewById(R.id.messageEdited).setVisibility(message.isEdited ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Asks the gateway (op 8) for the members of the guild whose colours are not known yet, once
     * while no request is pending.
     */
    private void requestMembers() {
        if (MemberRoles.requestPending || !account.isGatewayConnected()) {
            return;
        }
        JsonArray userIds = new JsonArray();
        for (int i = 0; i < messages.size(); i++) {
            String id = Long.toString(((Message)messages.elementAt(i)).author.id);
            if (!MemberRoles.has(Long.parseLong(id) + guildId) && userIds.indexOf(id) == -1) {
                userIds.put(id);
            }
        }
        JsonObject d = new JsonObject();
        d.put("guild_id", Long.toString(guildId));
        d.putObject("user_ids", userIds);

        JsonObject request = new JsonObject();
        request.put("op", 8);
        request.putObject("d", d);

        MemberRoles.requestPending = true;
        account.gatewayConnection.send(request);
    }
}
