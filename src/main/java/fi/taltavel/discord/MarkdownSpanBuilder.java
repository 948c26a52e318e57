/*
 * Turns a markdown string into a styled SpannableStringBuilder by acting as the ValueWriter that
 * MarkdownParser calls back while it parses. render resets all per-message state, then each
 * callback appends text to the shared builder and attaches spans to what it added. Paired
 * callbacks (code, quote, list item, subtext, spoiler, link) record a start offset or push a key
 * when they open, and use it when they close. Emoji are drawn by EmojiSpan, a ReplacementSpan
 * whose image Glide loads asynchronously through EmojiLoadTarget, and animated GIFs redraw through
 * the span's Drawable.Callback methods. After parsing, a message made only of emoji has its emoji
 * spans enlarged.
 */
package fi.taltavel.discord;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.serial.markdown.MarkdownParser;
import app.serial.ValueWriter;
import fi.taltavel.discord.model.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Renders Discord-style markdown into a styled SpannableStringBuilder.
 */
public class MarkdownSpanBuilder implements ValueWriter {

    /**
     * Application context, used for Glide loads, toasts, starting link activities and
     * TextAppearanceSpan.
     */
    private final Context appContext;
    private final Resources resources;
    /**
     * Supplies user names for userMention; when null, render turns mention parsing off.
     */
    private final Message resolver;
    /**
     * Prefix for custom emoji image URLs built in EmojiSpan.createCustom.
     */
    private final String emojiBaseUrl;
    private final boolean jumboEmojis;
    /**
     * View that emoji spans invalidate when their images arrive or GIF frames advance.
     */
    private final TextView textView;

    /**
     * Filled by the parser during render; openLink looks a clicked handle up here first.
     */
    private final Hashtable links = new Hashtable();
    private SpannableStringBuilder builder;
    /**
     * Keys pushed by startLink; the top one is the click target for every piece appended while the
     * link is open.
     */
    private final Stack<Object> tagStack = new Stack<>();
    /**
     * Numbered items push a start of -1, which applyBullet skips, so only bullet items get a
     * BulletSpan.
     */
    private final Stack<int[]> listStack = new Stack<>(); // each int[] = {startPos, depth}
    /**
     * One start offset per open quote; its size gives the nesting level in endQuote.
     */
    private final Stack<Integer> quoteStarts = new Stack<>();

    /**
     * Raised and lowered by startListLevel and endListLevel, recorded in each list frame, and
     * reset by endList.
     */
    private int listDepth;
    /**
     * Open-region start offsets; -1 means none is open, and the start callbacks set them to the
     * current builder length.
     */
    private int codeStart = -1;
    private int smallStart = -1;
    private int spoilerStart = -1;
    /**
     * emojiCount counts emoji and custom emoji; onlyEmoji is cleared by any visible text, mention
     * or timestamp, and both decide jumbo rendering.
     */
    private int emojiCount;
    private boolean onlyEmoji;

    /**
     * Jumbo rendering of emoji-only messages is on by default.
     */
    public MarkdownSpanBuilder(Context context, Message resolver, String emojiBaseUrl, TextView textView) {
        this(context, resolver, emojiBaseUrl, textView, true);
    }

    /**
     * Resources come from the passed context, while every other use of a context goes through the
     * application context.
     */
    public MarkdownSpanBuilder(Context context, Message resolver, String emojiBaseUrl, TextView textView, boolean jumboEmojis) {
        this.appContext = context.getApplicationContext();
        this.resources = context.getResources();
        this.resolver = resolver;
        this.emojiBaseUrl = emojiBaseUrl;
        this.textView = textView;
        this.jumboEmojis = jumboEmojis;
    }

    /**
     * Formats a timestamp tag: the value is Unix seconds, and the style letter picks the output
     * format, e.g. "t" gives "HH:mm" and "R" gives relative text. A null or unknown style ends at
     * the default pattern below, because a null style throws inside the try block and the
     * exception is ignored.
     */
    private String formatTimestamp(String seconds, String pattern) {
        long raw;
        try {
            raw = Long.parseLong(seconds);
        } catch (NumberFormatException ex) {
            // Non-numeric seconds rebuild the tag text, adding ":style" only when a style is
            // present, e.g. "<t:abc:R>".
            return "<t:" + seconds + (pattern != null ? ":" + pattern : "") + ">";
        }
        // Seconds are multiplied by 1000 to milliseconds; the formatters use the default locale
        // and time zone.
        Date date = new Date(raw * 1000L);
        try {
            if (pattern.equals("t")) return new SimpleDateFormat("HH:mm").format(date);
            if (pattern.equals("T")) return new SimpleDateFormat("HH:mm:ss").format(date);
            if (pattern.equals("d")) return new SimpleDateFormat("dd/MM/yyyy").format(date);
            if (pattern.equals("D")) return new SimpleDateFormat("d MMMM yyyy").format(date);
            if (pattern.equals("f")) return new SimpleDateFormat("d MMMM yyyy HH:mm").format(date);
            if (pattern.equals("F")) return new SimpleDateFormat("EEEE, d MMMM yyyy HH:mm").format(date);
            if (pattern.equals("s")) return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
            if (pattern.equals("S")) return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
            if (pattern.equals("R")) {
                // Relative output uses whole units with months of 30 days and years of 365 days.
                // Example: 7200 seconds in the past is under 86400, so 7200 / 3600 = 2 gives "2
                // hours ago".
                long absDelta = Math.abs(System.currentTimeMillis() - date.getTime()) / 1000L;
                boolean future = date.getTime() > System.currentTimeMillis();
                long value;
                String unit;
                if (absDelta < 60L) { value = absDelta; unit = "second"; }
                else if (absDelta < 3600L) { value = absDelta / 60L; unit = "minute"; }
                else if (absDelta < 86400L) { value = absDelta / 3600L; unit = "hour"; }
                else if (absDelta < 2592000L) { value = absDelta / 86400L; unit = "day"; }
                else if (absDelta < 31536000L) { value = absDelta / 2592000L; unit = "month"; }
                else { value = absDelta / 31536000L; unit = "year"; }
                // Only a value of exactly 1 drops the plural "s", so 0 gives "0 seconds" and 1
                // gives "1 minute".
                String text = value + " " + unit + (value == 1L ? "" : "s");
                return future ? "in " + text : text + " ago";
            }
        } catch (Exception ignored) {}
        // Shared default for styles that match no letter and for a null style.
        return new SimpleDateFormat("d MMMM yyyy HH:mm").format(date);
    }

    // === Builder helpers ===

    private static int clampOffset(int offset, int ceiling, int removed) {
        // Offsets at or below the new length stay unchanged, and -1 stays -1. Offsets past it move
        // back by the removed count but never below the new length. Example: length 10, removed 3,
        // offset 12 gives max(10, 9) = 10.
        return offset > ceiling ? Math.max(ceiling, offset - removed) : offset;
    }

    /**
     * Deletes the builder's tail and shifts every recorded open start so later spans still fit in
     * the shortened text; zero removal returns early.
     */
    private void truncateTo(int length) {
        int removed = builder.length() - length;
        if (removed == 0) return;
        builder.delete(length, builder.length());
        codeStart = clampOffset(codeStart, length, removed);
        smallStart = clampOffset(smallStart, length, removed);
        spoilerStart = clampOffset(spoilerStart, length, removed);
        for (int i = 0; i < this.quoteStarts.size(); i++) {
            this.quoteStarts.set(i, clampOffset(this.quoteStarts.get(i), length, removed));
        }
        for (int[] entry : this.listStack) {
            entry[0] = clampOffset(entry[0], length, removed);
        }
    }

    /**
     * Style bits: 1 bold, 2 italic, 4 underline, 0x100 strikethrough, 0x20 code look. Size: 0x10
     * gives 1.5, otherwise a missing bit 8 gives 1.2. Examples: bits 0 gives 1.2, bits 8 gives no
     * size span, bits 0x18 gives 1.5.
     */
    private void applyStyles(int start, int end, int bits) {
        if ((bits & 1) != 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if ((bits & 2) != 0) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if ((bits & 4) != 0) {
            builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if ((bits & 0x100) != 0) {
            builder.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if ((bits & 0x20) != 0) {
            builder.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new BackgroundColorSpan(ActivityHelper.codeBackground), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Code text is black on the light theme and white otherwise, over the shared code
            // background.
            builder.setSpan(new ForegroundColorSpan(resources.getColor(AppConfig.lightTheme ? android.R.color.black : android.R.color.white)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        float scale = ((bits & 0x10) != 0) ? 1.5f
                : ((bits & 8) == 0) ? 1.2f
                : 1.0f;
        if (scale != 1.0f) {
            builder.setSpan(new RelativeSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A null handle adds nothing. Otherwise the click handler captures the handle and resolves it
     * through openLink at click time.
     */
    private void applyLinkSpan(int start, int end, Object handle) {
        if (handle != null) {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    openLink(handle);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void appendText(String text, int bits)            { appendColored(text, bits, 0); }

    /**
     * A color of 0 keeps the mention colors. Any other color becomes the foreground, and the
     * background uses the same RGB at alpha 25 of 255. A link span is added only while a link is
     * open.
     */
    private void appendColored(String text, int bits, int color) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        if (start == end) return;  // empty is a no-op: no spans
        int bgColor = ActivityHelper.mentionBackground;
        int fgColor = ActivityHelper.mentionForeground;
        if (color != 0) {
            bgColor = Color.argb(25, Color.red(color), Color.green(color), Color.blue(color));
            fgColor = color;
        }
        applyStyles(start, end, bits);
        builder.setSpan(new BackgroundColorSpan(bgColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(fgColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!tagStack.isEmpty()) applyLinkSpan(start, end, tagStack.peek());
    }

    /**
     * The alt text occupies the characters the span replaces, so it stays in the text even though
     * the span draws the image.
     */
    private void appendEmoji(String alt, int bits, EmojiSpan span) {
        int start = builder.length();
        builder.append(alt);
        int end = builder.length();
        if (start == end) return;  // empty is a no-op: no spans
        applyStyles(start, end, bits);
        if (span != null) builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!tagStack.isEmpty()) applyLinkSpan(start, end, tagStack.peek());
    }

    /**
     * The link target is passed in explicitly and may be null, in which case no click span is
     * added.
     */
    private void appendWithSpan(String text, int bits, Object handle) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        if (start == end) return;  // empty is a no-op: no spans
        applyStyles(start, end, bits);
        applyLinkSpan(start, end, handle);
    }

    /**
     * Counts only characters above the space character as visible, so spaces, tabs, newlines and
     * control characters do not clear onlyEmoji; empty text returns false.
     */
    private static boolean hasVisibleText(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > ' ') return true;
        }
        return false;
    }

    /**
     * Skips numbered-item frames (start -1) and empty ranges. The loop below trims trailing spaces
     * and tabs so the bullet does not cover them, and the range is checked again after trimming.
     */
    private void applyBullet(int start, int depth, int end) {
        if (start < 0 || start >= end) return;
        // Exclude trailing spaces and tabs
        while (end > start && (builder.charAt(end - 1) == ' ' || builder.charAt(end - 1) == '\t')) end--;
        if (start >= end) return;
        // An 8 dp gap, rounded to whole pixels for the current display density.
        int gapPx = (int)(8 * resources.getDisplayMetrics().density + 0.5f);
        // Span priority goes in bits 16-23 of the flags. Depth 0 or 1 gives 126 and depth 3 gives
        // 124, so deeper items rank lower. Bullet priorities stay at or below 126, under every
        // quote priority set in endQuote.
        int level = Math.max(1, 127 - Math.max(1, depth));
        builder.setSpan(new BulletSpan(gapPx), start, end, (level << 16) | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openLink(Object handle) {
        // A stored link target wins; otherwise the handle itself is the URL
        Object url = links.get(handle);
        String href = url != null ? url.toString() : handle.toString();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(appContext, "No app can open this link", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(appContext, "Failed to open link: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // === MarkdownParser ===

    public SpannableStringBuilder render(String input) {
        // The parser's enable flags are static fields, so they are set again on every render
        // before parsing. Mentions follow whether a resolver exists.
        MarkdownParser.enableBold = true;
        MarkdownParser.enableItalic = true;
        MarkdownParser.enableUnderline = true;
        MarkdownParser.enableStrikethrough = false;
        MarkdownParser.enableSpoilers = false;
        MarkdownParser.enableHeadings = false;
        MarkdownParser.enableQuotes = true;
        MarkdownParser.enableMentions = resolver != null;
        MarkdownParser.enableLists = false;
        MarkdownParser.enableLinks = true;

        // Resets all per-message state so one instance can render many messages in turn.
        links.clear();
        tagStack.clear();
        listStack.clear();
        quoteStarts.clear();
        listDepth = 0;
        spoilerStart = -1;
        smallStart = -1;
        codeStart = -1;
        onlyEmoji = true;
        emojiCount = 0;
        // Each render uses a new builder, so a previously returned result is not modified later.
        builder = new SpannableStringBuilder();

        // The parser calls back into the ValueWriter methods below. It fills links so openLink can
        // resolve handles.
        MarkdownParser.parse(this, builder, input, links);

        // Jumbo emoji when the message is only emoji
        if (jumboEmojis && onlyEmoji && emojiCount != 0) {
            // Runs only when no visible text, mention or timestamp appeared and at least one emoji
            // did, e.g. two emoji separated by a space. The enlargement affects size from the next
            // getSize call.
            EmojiSpan[] spans = builder.getSpans(0, builder.length(), EmojiSpan.class);
            for (EmojiSpan span : spans) span.setEnlarged(true);
        }

        return builder;
    }

    // === ValueWriter ===

    @Override
    public void store(Object reference) {}

    /**
     * Ignored callbacks here and below produce no output.
     */
    @Override
    public void store(Object handle, int bits) {}

    @Override
    public void startLink(Object handle, Object key) {
        // The pushed key becomes the link target for every piece appended until endLink pops it.
        tagStack.push(key);
    }

    /**
     * Only the start offset is kept; the language argument is not used.
     */
    @Override
    public void startCodeBlock(Object handle, String language) {
        codeStart = builder.length();
    }

    /**
     * The innermost open link, if any, is the click target for plain text.
     */
    @Override
    public void text(Object handle, String value, int bits) {
        if (hasVisibleText(value)) onlyEmoji = false;
        appendWithSpan(value, bits, tagStack.isEmpty() ? null : tagStack.peek());
    }

    @Override
    public void store(Object handle, String value, String url) {
    }

    /**
     * The codes string names the asset image, and the emoji value is kept as alt text.
     */
    @Override
    public void emoji(Object handle, String value, String codes, int bits) {
        emojiCount++;
        appendEmoji(value, bits, EmojiSpan.create(appContext, textView, value, codes));
    }

    /**
     * The ":name:" text stays in the builder but counts as emoji, so it does not clear onlyEmoji.
     */
    @Override
    public void customEmoji(Object handle, String name, String id, boolean animated, int bits) {
        emojiCount++;
        appendEmoji(":" + name + ":", bits, EmojiSpan.createCustom(appContext, textView, name, emojiBaseUrl, id, animated));
    }

    /**
     * Depth only; the bullet flag is not used.
     */
    @Override
    public void startListLevel(Object handle, boolean bullet) {
        listDepth++;
    }

    /**
     * Pops every remaining frame, including numbered ones, which applyBullet skips, then resets
     * the depth.
     */
    @Override
    public void endList(Object handle) {
        // Close list items still open
        while (!listStack.isEmpty()) {
            int[] frame = listStack.pop();
            applyBullet(frame[0], frame[1], builder.length());
        }
        listDepth = 0;
    }

    @Override
    public void fetch(Object handle, int bits) {
    }

    /**
     * A link outside any open link uses its own text as the target, which openLink opens directly
     * when no stored target exists.
     */
    @Override
    public void link(Object handle, String value, int bits) {
        if (hasVisibleText(value)) onlyEmoji = false;
        appendWithSpan(value, bits, tagStack.isEmpty() ? value : tagStack.peek());
    }

    /**
     * Styled like inline code and clears onlyEmoji. An empty formatted result adds no spans.
     */
    @Override
    public void timestamp(Object handle, String seconds, String style, int bits) {
        onlyEmoji = false;
        CharSequence timestamp = formatTimestamp(seconds, style);
        int start = builder.length();
        builder.append(timestamp);
        int end = builder.length();
        if (start == end) return;
        applyStyles(start, end, bits);
        builder.setSpan(new BackgroundColorSpan(ActivityHelper.codeBackground), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(resources.getColor(AppConfig.lightTheme ? android.R.color.black : android.R.color.white)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!tagStack.isEmpty()) applyLinkSpan(start, end, tagStack.peek());
    }

    @Override
    public void endListLevel(Object handle, boolean bullet) {
        listDepth--;
    }

    /**
     * The guard lets an unmatched endLink pass without throwing.
     */
    @Override
    public void endLink(Object handle) {
        if (!tagStack.isEmpty()) tagStack.pop();
    }

    /**
     * Trims trailing spaces and tabs before the item through truncateTo, which keeps recorded
     * offsets valid. Number 0 is a bullet item whose start is recorded for the BulletSpan.
     * Otherwise, e.g. 3, "3. " is appended and a -1 frame is pushed so endListItem still has a
     * frame to pop.
     */
    @Override
    public void startListItem(Object handle, int number) {
        int end = builder.length();
        while (end > 0 && (builder.charAt(end - 1) == ' ' || builder.charAt(end - 1) == '\t')) end--;
        truncateTo(end);
        if (number == 0) {
            listStack.push(new int[]{builder.length(), listDepth});
        } else {
            builder.append(number + ". ");
            listStack.push(new int[]{-1, listDepth});
        }
    }

    @Override
    public void userMention(Object handle, String id, int bits) {
        onlyEmoji = false;
        // The visible name comes from the resolver's userNames lookup by id; appendText with color
        // 0 gives mention colors.
        appendText("@" + resolver.userNames.get(id), bits);
    }

    @Override
    public void endCodeBlock(Object handle) {
        if (codeStart < builder.length()) {
            builder.setSpan(new TypefaceSpan("monospace"), codeStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new BackgroundColorSpan(ActivityHelper.codeBackground), codeStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(resources.getColor(AppConfig.lightTheme ? android.R.color.black : android.R.color.white)), codeStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            codeStart = -1;
        }
    }

    @Override
    public void everyoneMention(Object handle, int bits) {
        onlyEmoji = false;
        appendText("@everyone", bits);
    }

    /**
     * Roles show their raw id after "@", with mention colors.
     */
    @Override
    public void roleMention(Object handle, String id, int bits) {
        onlyEmoji = false;
        appendText("@" + id, bits);
    }

    @Override
    public void startQuote(Object handle) {
        // Each quote's start is pushed so nested quotes close in reverse order.
        quoteStarts.push(builder.length());
    }

    @Override
    public void hereMention(Object handle, int bits) {
        onlyEmoji = false;
        appendText("@here", bits);
    }

    /**
     * Channels show their raw id after "#".
     */
    @Override
    public void channelMention(Object handle, String id, int bits) {
        onlyEmoji = false;
        appendText("#" + id, bits);
    }

    @Override
    public void endQuote(Object handle) {
        // Pops the start pushed by startQuote. The remaining stack size plus one is this quote's
        // nesting level.
        int start = quoteStarts.pop();
        if (start < builder.length()) {
            int level = quoteStarts.size() + 1;
            // Example: an outermost quote has level 1 and priority 255, and a quote nested inside
            // it gets 254. The floor of 128 keeps every quote above the bullet priorities from
            // applyBullet.
            int priority = Math.max(128, 255 - (level - 1));
            builder.setSpan(new QuoteSpan(ActivityHelper.quoteColor), start, builder.length(), (priority << 16) | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void mark(Object handle, int spaces) {
        builder.append(' ');
    }

    @Override
    public void endListItem(Object handle) {
        // Closes only the innermost open item. endList closes all remaining ones.
        int[] frame = listStack.pop();
        // The bullet range ends at the current builder length.
        applyBullet(frame[0], frame[1], builder.length());
    }

    /**
     * Pairs with endSubtext, which shrinks the text appended in between.
     */
    @Override
    public void startSubtext(Object handle) {
        smallStart = builder.length();
    }

    @Override
    public void endSubtext(Object handle) {
        // An empty region adds no span and leaves smallStart unchanged.
        if (smallStart < builder.length()) {
            builder.setSpan(new TextAppearanceSpan(appContext, android.R.style.TextAppearance_Small), smallStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            smallStart = -1;
        }
    }

    @Override
    public void startSpoiler(Object handle) {
        spoilerStart = builder.length();
    }

    /**
     * The spoiler is first given the readable code colors. The hiding span is added afterwards
     * with the background color as foreground, so while present the text is painted invisible.
     */
    @Override
    public void endSpoiler(Object handle) {
        if (spoilerStart < builder.length()) {
            builder.setSpan(new BackgroundColorSpan(ActivityHelper.codeBackground), spoilerStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(resources.getColor(AppConfig.lightTheme ? android.R.color.black : android.R.color.white)), spoilerStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Clicking removes the hiding color and the click span to reveal the text
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(ActivityHelper.codeBackground);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    try {
                        // Assumes the clicked view is a TextView holding Spannable text; any
                        // failure is swallowed and the spoiler stays hidden.
                        Spannable spannable = (Spannable) ((TextView) view).getText();
                        spannable.removeSpan(colorSpan);
                        spannable.removeSpan(this);
                        view.invalidate();
                    } catch (Exception ignored) {}
                }
            }, spoilerStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Added after the click span, and removed by it on click to reveal the readable
            // foreground below.
            builder.setSpan(colorSpan, spoilerStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spoilerStart = -1;
        }
    }

    @Override
    public void disable(Object handle) {
    }

    @Override
    public void release(Object handle) {
    }

    // === Images ===

    // Hands a loaded emoji image to its span; on failure tries the fallback URL if one was given
    private static class EmojiLoadTarget extends SimpleTarget<GlideDrawable> {
        private final EmojiSpan emojiSpan;
        private final TextView textView;
        private final String fallbackUrl;

        EmojiLoadTarget(EmojiSpan emojiSpan, TextView textView, String fallbackUrl) {
            this.emojiSpan = emojiSpan;
            this.textView = textView;
            this.fallbackUrl = fallbackUrl;
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
            // A GIF gets a new GifDrawable built from a copy of the first frame, so each span
            // controls its own animation. A static image is stored as the span's bitmap.
            if (resource instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable) resource;
                Bitmap bitmap = gif.getFirstFrame();
                Bitmap.Config config = bitmap.getConfig();
                // Config can be null for unusual bitmaps
                if (config == null) config = Bitmap.Config.ARGB_8888;
                // Each span animates its own copy of the GIF
                emojiSpan.setDrawable(new GifDrawable(gif, bitmap.copy(config, false), gif.getFrameTransformation()), textView);
            } else if (resource instanceof GlideBitmapDrawable) {
                emojiSpan.bitmap = ((GlideBitmapDrawable) resource).getBitmap();
            }
            // postInvalidate can be called from any thread and triggers a redraw that picks up the
            // new image.
            textView.postInvalidate();
        }

        @Override
        public void onLoadFailed(Exception ex, Drawable fallback) {
            // The retry passes a null fallback, so a failure of the fallback URL stops here.
            if (fallbackUrl != null) emojiSpan.loadImage(textView.getContext(), textView, fallbackUrl, null);
        }
    }

    // === Emoji ===

    private static class EmojiSpan extends ReplacementSpan implements Drawable.Callback {
        /**
         * Bitmap filtering smooths emoji images scaled to the span size.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final TextPaint textPaint = new TextPaint();

        /**
         * draw prefers the GIF, then the bitmap, then the raw text.
         */
        private Bitmap bitmap;
        private GifDrawable gifDrawable;
        private final String text;

        /**
         * Set only by setDrawable; the GIF branch of draw and the Drawable.Callback methods read
         * it.
         */
        private TextView view;
        private boolean enlarged = false;
        /**
         * Computed by getSize and read by draw, which relies on layout having measured the span
         * first.
         */
        private int size;
        /**
         * True only while stopAnimation is stopping the GIF.
         */
        private boolean stopping;

        private EmojiSpan(String text) {
            this.text = text;
        }

        // Unicode emoji, PNGs shipped in assets
        static EmojiSpan create(Context context, TextView textView, String emoji, String codes) {
            EmojiSpan span = new EmojiSpan(emoji);
            // Codes with a variation selector get a fallback without it, e.g. "263a-fe0f" tries
            // "263a-fe0f.png" and then "263a.png"; others get no fallback.
            String url = codes.indexOf("-fe0f") == -1 ? null : emojiUrl(codes.replace("-fe0f", ""));
            span.loadImage(context, textView, emojiUrl(codes), url);
            return span;
        }

        // Custom :name: emoji from the server; animated ones load the GIF with the PNG as fallback
        static EmojiSpan createCustom(Context context, TextView textView, String name, String emojiBaseUrl, String id, boolean animated) {
            EmojiSpan span = new EmojiSpan(name);
            // Animated emoji load the GIF with this PNG as fallback; static ones load the PNG with
            // no fallback.
            String url = emojiBaseUrl + "/emojis/" + id + ".png?size=64";
            span.loadImage(context, textView, animated ? emojiBaseUrl + "/emojis/" + id + ".gif?size=64" : url, !animated ? null : url);
            return span;
        }

        private static String emojiUrl(String code) {
            return "file:///android_asset/twemoji/" + code + ".png";
        }

        private void stopAnimation() {
            // stopping is true only while stop() runs. A re-entrant call from invalidateDrawable or
            // draw() during that time neither stops nor restarts the GIF.
            if (!stopping && gifDrawable != null) {
                stopping = true;
                gifDrawable.stop();
                stopping = false;
            }
        }

        /**
         * False once the view's text no longer contains this span, for example after the view
         * shows another message.
         */
        private boolean isAttached(TextView view) {
            CharSequence text = view.getText();
            return text instanceof Spanned && ((Spanned) text).getSpanStart(this) != -1;
        }

        private void loadImage(Context context, TextView textView, String resource, String fallbackUrl) {
            // Local asset files skip the disk cache, while remote images cache the decoded result.
            // sizeMultiplier halves the loaded size.
            DiskCacheStrategy cache = resource.startsWith("file:") ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESULT;
            Glide.with(context).load(resource).diskCacheStrategy(cache).sizeMultiplier(0.5f).into(new EmojiLoadTarget(this, textView, fallbackUrl));
        }

        // Invalidates textView when a new frame is ready
        void setDrawable(GifDrawable drawable, TextView textView) {
            // The callback is set before start so frame invalidations from the first frame reach
            // this span.
            gifDrawable = drawable;
            view = textView;
            drawable.setCallback(this);
            drawable.start();
        }

        void setEnlarged(boolean enlarged) {
            this.enlarged = enlarged;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Center vertically within the line
            int offset = ((bottom - top - size) / 2) + top;
            // Example: top 0, bottom 40, size 24 gives offset 8, so the square sits centered in
            // the line.
            y = offset;

            if (gifDrawable != null) {
                // Restarts a stopped GIF only while the view is visible, still shows this span and
                // no stop is in progress, which pairs with invalidateDrawable stopping it when
                // hidden.
                if (!gifDrawable.isRunning() && !stopping && view.getWindowVisibility() == View.VISIBLE && isAttached(view)) {
                    gifDrawable.start();
                }
                gifDrawable.setBounds((int) x, y, (int) x + size, y + size);
                gifDrawable.draw(canvas);
            }
            else if (bitmap != null) {
                bounds.set(x, y, x + size, y + size);
                canvas.drawBitmap(bitmap, null, bounds, this.paint);
            }
            else {
                // Show the raw text while loading
                textPaint.set(paint);
                float width = textPaint.measureText(this.text);
                // Text can get too large
                if (width > size) textPaint.setTextSize(textPaint.getTextSize() * size / width);
                Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
                // Ascent is negative, so this places the glyph's vertical center at the square's
                // center.
                float baseline = y + (size - metrics.ascent - metrics.descent) / 2.0f;
                canvas.drawText(this.text, x, baseline, textPaint);
            }
        }

        @Override
        public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            // Emoji are slightly larger than text, jumbo emoji twice that
            size = (int) ((enlarged ? 2.4f : 1.2f) * p.getTextSize() + 0.5f);
            if (fontMetricsInt != null) {
                if (enlarged) {
                    // Enlarged emoji set only ascent and top to the span height so the line grows
                    // to fit. Normal emoji copy the paint's metrics, leaving the line height as
                    // the text would have it.
                    fontMetricsInt.ascent = -size;
                    fontMetricsInt.top = -size;
                } else {
                    p.getFontMetricsInt(fontMetricsInt);
                }
            }
            return size;
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            // Called by the GIF for each new frame. When the span has left the view, it detaches
            // the callback and stops, so a recycled view stops driving an old animation.
            if (!isAttached(view)) {
                // Span is no longer shown: detach and stop updates
                gifDrawable.setCallback(null);
                stopAnimation();
            }
            else {
                if (view.getWindowVisibility() != View.VISIBLE) stopAnimation(); // View got hidden, stop updates
                else view.postInvalidate(); // Redraw
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // The GIF gives an absolute uptime, which is converted to a delay and clamped at 0 for
            // times already past.
            view.postDelayed(what, Math.max(0, when - SystemClock.uptimeMillis()));
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            // Cancels a frame update that scheduleDrawable posted on the view.
            view.removeCallbacks(what);
        }
    }
}
