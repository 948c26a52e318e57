/*
 * Tests MarkdownParser in two ways. Some tests call it directly with a ValueWriter that records
 * each callback as a short token. Others render through MarkdownSpanBuilder under Robolectric and
 * check the resulting spans, a link tap and an emoji image served by a local ChatServer. The
 * parser's enable switches are static and keep their values between tests, so each parser test
 * sets them before parsing. Expected strings compare the recorder's output token by token.
 */
package app.serial.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.QuoteSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import app.serial.ValueWriter;
import chatserver.ChatServer;
import fi.taltavel.discord.MarkdownSpanBuilder;
import fi.taltavel.discord.model.Message;
import json.JsonObject;
import json.JsonUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Robolectric supplies Android classes such as TextView and SpannableStringBuilder in a plain JVM
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownParserTest {

    /** Writes each call as a short word; text runs as 'text'/bits in hex. */
    static class Recorder implements ValueWriter {
        final StringBuffer out = new StringBuffer();
        /**
         * Tokens are separated by single spaces, with none before the first.
         */
        void record(String s) { out.append(out.length() == 0 ? "" : " ").append(s); }
        public void store(Object e) { record("store"); }
        public void store(Object e, int v) { record("store-int"); }
        /**
         * The key is the index of the masked link's URL in the links table passed to parse.
         */
        public void startLink(Object e, Object key) { record("link" + key); }
        public void startCodeBlock(Object e, String lang) { record("code(" + lang + ")"); }
        /**
         * Each text run is recorded as its quoted text and its bits in hex, so the same text with
         * different styling gives a different token.
         */
        public void text(Object e, String t, int bits) { record("'" + t + "'/" + Integer.toHexString(bits)); }
        public void store(Object e, String t, String l) { record("store-ss"); }
        public void emoji(Object e, String t, String codes, int bits) { record("emoji(" + codes + ")"); }
        public void customEmoji(Object e, String name, String id, boolean animated, int bits) { record("emoji(" + name + "," + id + "," + animated + ")"); }
        public void startListLevel(Object e, boolean b) { record("list"); }
        public void endList(Object e) { record("/lists"); }
        public void fetch(Object e, int t) { record("fetch-int"); }
        public void link(Object e, String url, int bits) { record("url(" + url + ")"); }
        public void timestamp(Object e, String t, String style, int bits) { record("time(" + t + "," + style + ")"); }
        public void endListLevel(Object e, boolean b) { record("/list"); }
        public void endLink(Object e) { record("/link"); }
        public void startListItem(Object e, int n) { record("item" + n); }
        public void userMention(Object e, String id, int bits) { record("user" + id); }
        public void endCodeBlock(Object e) { record("/code"); }
        public void everyoneMention(Object e, int bits) { record("everyone"); }
        public void roleMention(Object e, String id, int bits) { record("role" + id); }
        public void startQuote(Object e) { record("quote"); }
        public void hereMention(Object e, int bits) { record("here"); }
        public void channelMention(Object e, String id, int bits) { record("channel" + id); }
        public void endQuote(Object e) { record("/quote"); }
        public void mark(Object e, int n) { record("mark-int"); }
        public void endListItem(Object e) { record("/item"); }
        public void startSubtext(Object e) { record("small"); }
        public void endSubtext(Object e) { record("/small"); }
        public void startSpoiler(Object e) { record("spoiler"); }
        public void endSpoiler(Object e) { record("/spoiler"); }
        public void disable(Object e) { record("disable"); }
        public void release(Object e) { record("release"); }
    }

    /**
     * Bold, italic, underline, quotes, mentions and links are always on; only strikethrough,
     * spoilers, headings and lists follow the flag.
     */
    private static void switches(boolean on) {
        MarkdownParser.enableBold = MarkdownParser.enableItalic = MarkdownParser.enableUnderline = true;
        MarkdownParser.enableQuotes = MarkdownParser.enableMentions = MarkdownParser.enableLinks = true;
        MarkdownParser.enableStrikethrough = MarkdownParser.enableSpoilers = on;
        MarkdownParser.enableHeadings = MarkdownParser.enableLists = on;
    }

    private static String parse(String text, Hashtable links) {
        Recorder r = new Recorder();
        // Null is passed as the element, which the recorder ignores; the parser fills the links
        // table.
        MarkdownParser.parse(r, null, text, links);
        return r.out.toString();
    }

    /**
     * Uses each construct behind the toggled switches: strikethrough, spoiler, three heading
     * levels, subtext, a nested list and a numbered list.
     */
    private static final String OTHERS = "~~gone~~ ||secret||\n# Big\n## Mid\n### Small\n-# sub\n#tag\n"
            + "- a\n  - b\n    1. c\n    1. d\n- e\n* f\ntext\n3. g";

    @Test
    public void otherSwitchesWorkWhenOnAndKeepTextWhenOff() {
        switches(true);
        // "#tag" without a space stays text, "* f" continues the open list, and "3. g" after a
        // text line starts a new list at item3.
        assertEquals("'gone'/108 ' '/8 spoiler 'secret'/8 /spoiler '\n'/8 'Big'/11 '\n'/8 'Mid'/1"
                + " '\n'/8 'Small'/9 '\n'/8 small 'sub'/8 /small '\n#tag'/8 '\n'/8"
                + " list item0 'a'/8 /item '\n'/8 list item0 'b'/8 /item '\n'/8 list item1 'c'/8 /item '\n'/8"
                + " item2 'd'/8 /item '\n'/8 /list /list item0 'e'/8 /item '\n'/8 item0 'f'/8 /item /lists"
                + " '\ntext'/8 '\n'/8 list item3 'g'/8 /item /lists", parse(OTHERS, new Hashtable()));

        switches(false);
        // With those switches off, the whole input comes back as one text run with bits 8.
        assertEquals("'" + OTHERS + "'/8", parse(OTHERS, new Hashtable()));
    }

    @Test
    public void inlineRules() {
        switches(false);
        Hashtable links = new Hashtable();
        // snake_case is not italic, escaped asterisks stay literal, a code block records its
        // language, and an unclosed "**open" stays text.
        assertEquals("'a'/b ' '/8 'x '/9 'y'/b ' snake_case '/8 'u'/c ' *lit* '/8 'k'/28 ' '/8"
                + " code(js) 'let x;'/8 /code ' **open'/8",
                parse("***a*** **x *y*** snake_case __u__ \\*lit\\* ``k`` ```js\nlet x;\n``` **open", links));
        // The bare URL keeps its balanced parentheses, the ")" after the second URL stays text,
        // and an ftp masked link is not a link.
        assertEquals("link0 'site'/9 /link ' '/8 url(https://a.b/c_(d)) ' ('/8 url(http://e.f) ') [x](ftp://g)'/8",
                parse("[**site**](https://s.t) https://a.b/c_(d) (http://e.f) [x](ftp://g)", links));
        // The masked link's URL is stored in the table under its index, 0.
        assertEquals("https://s.t", links.get(Integer.valueOf(0)));
        // <@!2> counts as a user mention, while <@x> and the timestamp style q stay text; an
        // animated custom emoji records true.
        assertEquals("user1 ' '/8 user2 ' '/8 role3 ' '/8 channel4 ' '/8 everyone ' '/8 here ' <@x> '/8"
                + " time(60,null) ' '/8 time(-5,R) ' <t:1:q> '/8 emoji(blob,9,false) emoji(wave,8,true)",
                parse("<@1> <@!2> <@&3> <#4> @everyone @here <@x> <t:60> <t:-5:R> <t:1:q> <:blob:9><a:wave:8>", links));
        // Modifiers, zero-width joiners, flag pairs and keycaps each form one emoji call, with
        // code points joined by hyphens; the final "1" stays text.
        assertEquals("emoji(1f600) emoji(2764-fe0f) emoji(1f44d-1f3fd) emoji(1f468-200d-1f469-200d-1f467)"
                + " emoji(1f1eb-1f1ee) emoji(31-fe0f-20e3) '1'/8",
                parse("\ud83d\ude00\u2764\ufe0f\ud83d\udc4d\ud83c\udffd\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67"
                        + "\ud83c\uddeb\ud83c\uddee1\ufe0f\u20e31", links));
        // Consecutive "> " lines merge into one quote, and ">>>" quotes to the end of the text.
        assertEquals("quote 'a\nb'/8 /quote '\nc'/8 '\n'/8 quote 'd\ne'/8 /quote", parse("> a\n> b\nc\n>>> d\ne", links));

        // With every switch off, markup of each kind is returned as one plain run.
        MarkdownParser.enableBold = MarkdownParser.enableItalic = MarkdownParser.enableUnderline = false;
        MarkdownParser.enableQuotes = MarkdownParser.enableMentions = MarkdownParser.enableLinks = false;
        String off = "**b** *i* __u__ > q <@1> @here [a](https://b.c) https://d.e";
        assertEquals("'" + off + "'/8", parse(off, links));
    }

    // === Through MarkdownSpanBuilder, with the switches the app sets ===

    private static Message message() {
        // The mention gives user 7 the shown name Bobby, which the builder uses for <@7>.
        return new Message((JsonObject) JsonUtil.parseValue("{\"id\":\"1\",\"channel_id\":\"2\",\"content\":\"\","
                + "\"author\":{\"id\":\"3\",\"username\":\"me\"},\"mentions\":[{\"id\":\"7\",\"username\":\"bob\",\"global_name\":\"Bobby\"}]}"));
    }

    /**
     * Passes when some span of the type covers exactly the given text. For a StyleSpan it also
     * requires style 1 (bold) over "b" and another style elsewhere, so "b" and "i" are told apart.
     */
    private static void assertSpan(SpannableStringBuilder text, Class type, String covered) {
        Object[] spans = text.getSpans(0, text.length(), type);
        for (int i = 0; i < spans.length; i++) {
            if (text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString().equals(covered)) {
                if (!(spans[i] instanceof StyleSpan) || covered.equals("b") == (((StyleSpan) spans[i]).getStyle() == 1)) return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " over \"" + covered + "\" in " + text);
    }

    @Test
    public void rendersTheConstructsTheAppSwitchesOn() {
        Application app = RuntimeEnvironment.getApplication();
        TextView view = new TextView(app);
        // 129600 seconds is 36 hours after the epoch, which is 2 January 1970 12:00 UTC.
        String stamp = "129600";  // 2 January 1970 12:00 UTC
        // The third argument is the CDN base; the emoji test passes server.cdnUrl() here instead.
        SpannableStringBuilder text = new MarkdownSpanBuilder(app, message(), "http://127.0.0.1:1", view)
                .render("**b** *i* __u__\n> quoted\n<@7> [site](https://example.com) https://bare.org `code` <t:" + stamp
                        + ":d> <:blob:5> \ud83d\ude00 ~~s~~ ||p||\n# h\n- l");

        // Strikethrough, spoiler, heading and list markup stay literal, so those switches are off
        // in the app; the timestamp renders as 02/01/1970.
        assertEquals("b i u\nquoted\n@Bobby site https://bare.org code 02/01/1970 :blob: \ud83d\ude00 ~~s~~ ||p||\n# h\n- l",
                text.toString());
        // The first "b" must carry a bold StyleSpan and "i" a non-bold one.
        assertSpan(text, StyleSpan.class, "b");
        assertSpan(text, StyleSpan.class, "i");
        assertSpan(text, UnderlineSpan.class, "u");
        assertSpan(text, QuoteSpan.class, "quoted");
        assertSpan(text, ClickableSpan.class, "site");
        assertSpan(text, ClickableSpan.class, "https://bare.org");
        assertSpan(text, TypefaceSpan.class, "code");
        // Custom and standard emoji are drawn by replacement spans over their text.
        assertSpan(text, ReplacementSpan.class, ":blob:");
        assertSpan(text, ReplacementSpan.class, "\ud83d\ude00");

        // A tap on the masked link opens its URL
        ClickableSpan[] links = text.getSpans(text.toString().indexOf("site"), text.toString().indexOf("site") + 1, ClickableSpan.class);
        // Robolectric records the started activity instead of opening it, so its data URL can be
        // checked.
        links[0].onClick(view);
        assertEquals("https://example.com", shadowOf(app).getNextStartedActivity().getData().toString());

        // Without a message to name users, mentions stay text
        assertEquals("<@7>", new MarkdownSpanBuilder(app, null, "http://127.0.0.1:1", view).render("<@7>").toString());
    }

    @Test
    public void customEmojiImageComesFromTheCdn() throws Exception {
        // Started here and stopped in finally, so the server does not outlive the test.
        ChatServer server = new ChatServer(0, 0);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            SpannableStringBuilder text = new MarkdownSpanBuilder(app, message(), server.cdnUrl(), new TextView(app))
                    .render("<:blob:500000000000000001>");
            // The first replacement span is the custom emoji.
            ReplacementSpan span = text.getSpans(0, text.length(), ReplacementSpan.class)[0];
            // The span's private bitmap field is read by reflection to see whether the image has
            // arrived.
            Field bitmap = span.getClass().getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            // The image loads asynchronously, so this idles the main looper and sleeps 25 ms for
            // up to 200 rounds, about 5 seconds, before giving up.
            for (int i = 0; i < 200 && bitmap.get(span) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertNotNull("emoji image not loaded", bitmap.get(span));
        } finally {
            server.stop();
        }
    }
}
