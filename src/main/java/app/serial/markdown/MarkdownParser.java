package app.serial.markdown;

import app.serial.ValueWriter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads Discord-style markdown and reports what it finds to a ValueWriter:
 * <pre>
 * text(h, text, bits)                        a run of text
 * startCodeBlock(h, lang) / endCodeBlock(h)  code block start / end (its text is a run in between)
 * startLink(h, key) / endLink(h)             masked link start / end; links maps key to the URL
 * link(h, url, bits)                         bare link
 * timestamp(h, seconds, style, bits)         timestamp, style null when absent
 * emoji(h, emoji, codes, bits)               unicode emoji, codes such as "2764-fe0f"
 * customEmoji(h, name, id, animated, bits)   custom emoji
 * userMention(h, id, bits)                   user mention; roleMention and channelMention alike
 * everyoneMention(h, bits)                   \@everyone; hereMention(h, bits) \@here
 * startQuote(h) / endQuote(h)                quote start / end
 * startSpoiler(h) / endSpoiler(h)            spoiler start / end
 * startSubtext(h) / endSubtext(h)            subtext start / end
 * startListLevel(h, true)                    list level opened; endListLevel(h, true) closed
 * startListItem(h, n) / endListItem(h)       list item start (n = 0 bullet, else its number) / end
 * endList(h)                                 end of the list
 * </pre>
 * Bits: 1 bold, 2 italic, 4 underline, 8 normal size, 0x10 large heading, 0x20 inline code,
 * 0x100 strikethrough. The switches turn their syntax on; off, it stays plain text. Code,
 * emoji and timestamps are always on.
 */
public class MarkdownParser {

    public static boolean enableBold = true;
    public static boolean enableItalic = true;
    public static boolean enableUnderline = true;
    public static boolean enableStrikethrough = true;
    public static boolean enableSpoilers = true;
    public static boolean enableHeadings = true;
    public static boolean enableQuotes = true;
    // User mentions need a name resolver, so the caller turns them on
    public static boolean enableMentions = false;
    public static boolean enableLists = true;
    public static boolean enableLinks = true;

    private static final int NORMAL = 8;

    private final ValueWriter writer;
    private final Object handle;
    private final Hashtable links;
    private final StringBuffer plain = new StringBuffer();
    private int plainBits;

    private MarkdownParser(ValueWriter writer, Object handle, Hashtable links) {
        this.writer = writer;
        this.handle = handle;
        this.links = links;
    }

    public static void parse(ValueWriter writer, Object builder, String text, Hashtable links) {
        new MarkdownParser(writer, builder, links).blocks(text, false);
    }

    // === Blocks ===

    /**
     * Index of the end of the line starting at pos: the next newline outside a ``` code block,
     * or the text's length.
     */
    private static int lineEnd(String s, int pos) {
        int len = s.length();
        while (pos < len) {
            char c = s.charAt(pos);
            if (c == '\n') return pos;
            if (c == '`' && s.startsWith("```", pos)) {
                int close = s.indexOf("```", pos + 3);
                if (close != -1) {
                    pos = close + 3;
                    continue;
                }
            }
            pos++;
        }
        return len;
    }

    /**
     * Parses lines: quotes, headings and subtext, list items, and runs of other lines as
     * paragraphs. Lines are joined by "\n" runs.
     */
    private void blocks(String s, boolean inQuote) {
        int len = s.length();
        int pos = 0;
        boolean first = true;
        int paraStart = -1, paraEnd = -1;
        // One entry per open list level: {indent, next number or 0}
        Vector levels = new Vector();

        while (true) {
            int end = lineEnd(s, pos);
            String line = s.substring(pos, end);
            int kind = 0;  // 0 plain, 1 quote, 2 ">>>" quote, 3 heading or subtext, 4 list item
            int[] item = null;
            if (enableQuotes && !inQuote && line.startsWith(">>> ")) kind = 2;
            else if (enableQuotes && !inQuote && line.startsWith("> ")) kind = 1;
            else if (enableHeadings && headingLevel(line) != 0) kind = 3;
            else if (enableLists && (item = listItem(line)) != null) kind = 4;

            if (kind != 4 && levels.size() != 0) {
                // Any other line ends the list
                flushText();
                writer.endList(handle);
                levels.removeAllElements();
            }
            if (kind == 0) {
                if (paraStart < 0) paraStart = pos;
                paraEnd = end;
            } else {
                if (paraStart >= 0) {
                    if (!first) text("\n", NORMAL);
                    first = false;
                    inline(s, paraStart, paraEnd, NORMAL, false);
                    paraStart = -1;
                }
                if (!first) text("\n", NORMAL);
                first = false;

                if (kind == 2) {
                    flushText();
                    writer.startQuote(handle);
                    blocks(s.substring(pos + 4), true);
                    flushText();
                    writer.endQuote(handle);
                    return;
                }
                if (kind == 1) {
                    // Gathers the following "> " lines into one quote
                    StringBuffer quote = new StringBuffer(line.substring(2));
                    while (end < len) {
                        int next = lineEnd(s, end + 1);
                        if (!s.startsWith("> ", end + 1)) break;
                        quote.append('\n').append(s.substring(end + 3, next));
                        end = next;
                    }
                    flushText();
                    writer.startQuote(handle);
                    blocks(quote.toString(), true);
                    flushText();
                    writer.endQuote(handle);
                } else if (kind == 3) {
                    heading(s, pos, end);
                } else {
                    listLine(s, pos, end, item, levels);
                }
            }
            if (end >= len) break;
            pos = end + 1;
        }
        if (paraStart >= 0) {
            if (!first) text("\n", NORMAL);
            inline(s, paraStart, paraEnd, NORMAL, false);
        }
        flushText();
        if (levels.size() != 0) writer.endList(handle);
    }

    /** 1 to 3 for "# ", "## ", "### ", 4 for subtext "-# ", 0 otherwise; the text must not be blank. */
    private static int headingLevel(String line) {
        int level;
        if (line.startsWith("-# ")) level = 4;
        else if (line.startsWith("# ")) level = 1;
        else if (line.startsWith("## ")) level = 2;
        else if (line.startsWith("### ")) level = 3;
        else return 0;
        return line.substring(level == 4 ? 3 : level + 1).trim().length() == 0 ? 0 : level;
    }

    private void heading(String s, int pos, int end) {
        int level = headingLevel(s.substring(pos, end));
        if (level == 4) {
            flushText();
            writer.startSubtext(handle);
            inline(s, pos + 3, end, NORMAL, false);
            flushText();
            writer.endSubtext(handle);
        } else {
            // Level 1 is 1.5x, level 2 keeps the 1.2x of text without the normal size bit, level 3 is normal size
            int bits = level == 1 ? 0x10 | 1 : level == 2 ? 1 : NORMAL | 1;
            inline(s, pos + level + 1, end, bits, false);
        }
    }

    /**
     * {indent, number (0 for a bullet), offset of the text} for "- ", "* " and "1. " lines with
     * optional leading spaces, or null.
     */
    private static int[] listItem(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') i++;
        int indent = i;
        int number = 0;
        if (line.startsWith("- ", i) || line.startsWith("* ", i)) {
            i += 2;
        } else {
            int digits = i;
            while (i < line.length() && i - digits < 9 && Character.isDigit(line.charAt(i))) {
                number = number * 10 + (line.charAt(i) - '0');
                i++;
            }
            if (i == digits || !line.startsWith(". ", i) || number == 0) return null;
            i += 2;
        }
        if (line.substring(i).trim().length() == 0) return null;
        return new int[] {indent, number, i};
    }

    private void listLine(String s, int pos, int end, int[] item, Vector levels) {
        int indent = item[0];
        int[] level = levels.size() == 0 ? null : (int[]) levels.lastElement();
        flushText();
        if (level == null || indent > level[0]) {
            writer.startListLevel(handle, true);
            level = new int[] {indent, 0};
            levels.addElement(level);
        } else {
            while (levels.size() > 1 && indent < level[0]) {
                levels.removeElementAt(levels.size() - 1);
                writer.endListLevel(handle, true);
                level = (int[]) levels.lastElement();
            }
        }
        // Numbers count on from the first item of the level
        int number = item[1];
        if (number != 0 && level[1] != 0) number = level[1];
        level[1] = number == 0 ? 0 : number + 1;

        writer.startListItem(handle, number);
        inline(s, pos + item[2], end, NORMAL, false);
        flushText();
        writer.endListItem(handle);
    }

    // === Inline ===

    private void text(String value, int bits) {
        if (plain.length() != 0 && bits != plainBits) flushText();
        plainBits = bits;
        plain.append(value);
    }

    private void flushText() {
        if (plain.length() != 0) {
            writer.text(handle, plain.toString(), plainBits);
            plain.setLength(0);
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Index of the closing delimiter for the one at start (delim long), at least one character
     * later, not followed by another delimiter character; -1 if none. Backslash escapes are skipped.
     */
    private static int findClose(String s, int start, int end, String delim) {
        char d = delim.charAt(0);
        for (int k = start + delim.length() + 1; k + delim.length() <= end; k++) {
            if (s.charAt(k) == '\\') {
                k++;
            } else if (s.startsWith(delim, k) && (k + delim.length() >= end || s.charAt(k + delim.length()) != d)) {
                return k;
            }
        }
        return -1;
    }

    /** Closing '*' or '_' of a single-character emphasis at start, or -1. */
    private static int findEmphasis(String s, int start, int end) {
        char d = s.charAt(start);
        if (start + 1 >= end || Character.isWhitespace(s.charAt(start + 1))) return -1;
        if (d == '_' && start > 0 && isWordChar(s.charAt(start - 1))) return -1;
        for (int k = start + 1; k < end; k++) {
            char c = s.charAt(k);
            if (c == '\\') {
                k++;
            } else if (c == d && k + 1 < end && s.charAt(k + 1) == d) {
                k++;  // a doubled delimiter belongs to the content
            } else if (c == d && k > start + 1) {
                if (d == '*' ? !Character.isWhitespace(s.charAt(k - 1))
                        : k + 1 >= end || !isWordChar(s.charAt(k + 1))) return k;
                if (d == '_') return -1;
            } else if (c == d) {
                return -1;
            }
        }
        return -1;
    }

    private static int digits(String s, int pos, int end) {
        while (pos < end && Character.isDigit(s.charAt(pos))) pos++;
        return pos;
    }

    /**
     * Parses s[start, end) for inline syntax with the given style bits. inLink is true inside the
     * text of a masked link, where no other link starts.
     */
    private void inline(String s, int start, int end, int bits, boolean inLink) {
        int i = start;
        while (i < end) {
            char c = s.charAt(i);
            int close;

            if (c == '\\' && i + 1 < end && s.charAt(i + 1) < 0x80 && !Character.isLetterOrDigit(s.charAt(i + 1))
                    && !Character.isWhitespace(s.charAt(i + 1))) {
                text(String.valueOf(s.charAt(i + 1)), bits);
                i += 2;
                continue;
            }
            if (c == '`') {
                int next = code(s, i, end, bits);
                if (next > i) {
                    i = next;
                    continue;
                }
                // An unmatched run of backticks is text
                do text("`", bits); while (++i < end && s.charAt(i) == '`');
                continue;
            }
            if (c == '<') {
                int next = angle(s, i, end, bits, inLink);
                if (next > i) {
                    i = next;
                    continue;
                }
            }
            if (c == '@' && enableMentions) {
                if (s.startsWith("@everyone", i) && i + 9 <= end) {
                    flushText();
                    writer.everyoneMention(handle, bits);
                    i += 9;
                    continue;
                }
                if (s.startsWith("@here", i) && i + 5 <= end) {
                    flushText();
                    writer.hereMention(handle, bits);
                    i += 5;
                    continue;
                }
            }
            if (c == '[' && enableLinks && !inLink) {
                int next = maskedLink(s, i, end, bits);
                if (next > i) {
                    i = next;
                    continue;
                }
            }
            if (c == 'h' && enableLinks && !inLink && (i == start || !Character.isLetterOrDigit(s.charAt(i - 1)))
                    && (s.startsWith("http://", i) || s.startsWith("https://", i))) {
                int next = bareLink(s, i, end, bits);
                if (next > i) {
                    i = next;
                    continue;
                }
            }
            if (c == '*' || c == '_') {
                boolean strong = c == '*' ? enableBold : enableUnderline;
                if (strong && s.startsWith(c == '*' ? "**" : "__", i)
                        && (close = findClose(s, i, end, c == '*' ? "**" : "__")) != -1) {
                    flushText();
                    inline(s, i + 2, close, bits | (c == '*' ? 1 : 4), inLink);
                    flushText();
                    i = close + 2;
                    continue;
                }
                if (enableItalic && (close = findEmphasis(s, i, end)) != -1) {
                    flushText();
                    inline(s, i + 1, close, bits | 2, inLink);
                    flushText();
                    i = close + 1;
                    continue;
                }
            }
            if (c == '~' && enableStrikethrough && s.startsWith("~~", i) && (close = findClose(s, i, end, "~~")) != -1) {
                flushText();
                inline(s, i + 2, close, bits | 0x100, inLink);
                flushText();
                i = close + 2;
                continue;
            }
            if (c == '|' && enableSpoilers && s.startsWith("||", i) && (close = findClose(s, i, end, "||")) != -1) {
                flushText();
                writer.startSpoiler(handle);
                inline(s, i + 2, close, bits, inLink);
                flushText();
                writer.endSpoiler(handle);
                i = close + 2;
                continue;
            }
            int next = emoji(s, i, end, bits);
            if (next > i) {
                i = next;
                continue;
            }
            text(String.valueOf(c), bits);
            i++;
        }
        flushText();
    }

    /**
     * A ``` code block or `inline` / ``inline`` code at start; returns the index after it, or
     * start if there is none.
     */
    private int code(String s, int start, int end, int bits) {
        int run = start;
        while (run < end && s.charAt(run) == '`') run++;
        run -= start;
        if (run >= 3) {
            int from = start + 3;
            String lang = null;
            int word = from;
            while (word < end && (Character.isLetterOrDigit(s.charAt(word)) || "_+-.#".indexOf(s.charAt(word)) != -1)) word++;
            if (word > from && word < end && s.charAt(word) == '\n') {
                lang = s.substring(from, word);
                from = word + 1;
            }
            int close = s.indexOf("```", from);
            if (close == -1 || close + 3 > end) return start;
            int a = from, b = close;
            while (a < b && s.charAt(a) == '\n') a++;
            while (b > a && s.charAt(b - 1) == '\n') b--;
            if (a == b) return start;
            flushText();
            writer.startCodeBlock(handle, lang);
            writer.text(handle, s.substring(a, b), NORMAL);
            writer.endCodeBlock(handle);
            return close + 3;
        }
        // Inline code closes at a run of exactly as many backticks
        for (int k = start + run + 1; k < end; k++) {
            if (s.charAt(k) != '`') continue;
            int m = k;
            while (m < end && s.charAt(m) == '`') m++;
            if (m - k == run) {
                flushText();
                writer.text(handle, s.substring(start + run, k), bits | 0x20);
                return m;
            }
            k = m;
        }
        return start;
    }

    /**
     * Timestamps, custom emoji, mentions and &lt;url&gt; links at a '&lt;'; returns the index after
     * it, or start.
     */
    private int angle(String s, int start, int end, int bits, boolean inLink) {
        int gt = s.indexOf('>', start);
        if (gt == -1 || gt >= end) return start;
        String tag = s.substring(start + 1, gt);
        int after = gt + 1;

        if (tag.startsWith("t:")) {
            int p = 2;
            if (p < tag.length() && tag.charAt(p) == '-') p++;
            int q = digits(tag, p, tag.length());
            if (q > p && (q == tag.length()
                    || q + 2 == tag.length() && tag.charAt(q) == ':' && "tTdDfFRsS".indexOf(tag.charAt(q + 1)) != -1)) {
                flushText();
                writer.timestamp(handle, tag.substring(2, q), q == tag.length() ? null : tag.substring(q + 1), bits);
                return after;
            }
        }
        if (tag.startsWith(":") || tag.startsWith("a:")) {
            int p = tag.indexOf(':') + 1;
            int colon = tag.indexOf(':', p);
            if (colon > p && colon + 1 < tag.length() && digits(tag, colon + 1, tag.length()) == tag.length()) {
                boolean valid = true;
                for (int k = p; k < colon; k++) valid &= isWordChar(tag.charAt(k));
                if (valid) {
                    flushText();
                    writer.customEmoji(handle, tag.substring(p, colon), tag.substring(colon + 1), tag.charAt(0) == 'a', bits);
                    return after;
                }
            }
        }
        if (enableMentions) {
            int p = tag.startsWith("@!") || tag.startsWith("@&") ? 2 : tag.startsWith("@") || tag.startsWith("#") ? 1 : 0;
            if (p > 0 && tag.length() > p && digits(tag, p, tag.length()) == tag.length()) {
                String id = tag.substring(p);
                flushText();
                if (tag.charAt(0) == '#') writer.channelMention(handle, id, bits);
                else if (tag.charAt(1) == '&') writer.roleMention(handle, id, bits);
                else writer.userMention(handle, id, bits);
                return after;
            }
        }
        if (enableLinks && !inLink && (tag.startsWith("http://") || tag.startsWith("https://")) && tag.indexOf(' ') == -1) {
            flushText();
            writer.link(handle, tag, bits);
            return after;
        }
        return start;
    }

    /** [text](url) with an http(s) URL, also written (&lt;url&gt;); returns the index after it, or start. */
    private int maskedLink(String s, int start, int end, int bits) {
        int depth = 0;
        int k = start;
        for (; k < end; k++) {
            char c = s.charAt(k);
            if (c == '\\') k++;
            else if (c == '[') depth++;
            else if (c == ']' && --depth == 0) break;
        }
        if (k >= end || k == start + 1 || k + 1 >= end || s.charAt(k + 1) != '(') return start;
        int textEnd = k;
        int close = -1;
        int parens = 0;
        for (k += 2; k < end; k++) {
            char c = s.charAt(k);
            if (Character.isWhitespace(c)) return start;
            if (c == '(') parens++;
            else if (c == ')' && parens-- == 0) {
                close = k;
                break;
            }
        }
        if (close == -1) return start;
        String url = s.substring(textEnd + 2, close);
        if (url.startsWith("<") && url.endsWith(">")) url = url.substring(1, url.length() - 1);
        if (!url.startsWith("http://") && !url.startsWith("https://")) return start;

        flushText();
        Object key = Integer.valueOf(links.size());
        links.put(key, url);
        writer.startLink(handle, key);
        inline(s, start + 1, textEnd, bits, true);
        writer.endLink(handle);
        return close + 1;
    }

    /** A bare http(s) URL; trailing punctuation is left out. Returns the index after it, or start. */
    private int bareLink(String s, int start, int end, int bits) {
        int k = start;
        while (k < end && !Character.isWhitespace(s.charAt(k)) && s.charAt(k) != '<') k++;
        String url = s.substring(start, k);
        while (url.length() > 0) {
            char last = url.charAt(url.length() - 1);
            if (".,:;\"'!?]".indexOf(last) == -1 && (last != ')' || url.indexOf('(') != -1)) break;
            url = url.substring(0, url.length() - 1);
        }
        if (url.indexOf("://") + 3 >= url.length()) return start;
        flushText();
        writer.link(handle, url, bits);
        return start + url.length();
    }

    // === Emoji ===

    private static boolean isEmoji(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF || cp >= 0x2300 && cp <= 0x23FF
                || cp >= 0x2B05 && cp <= 0x2B55 || cp >= 0x2194 && cp <= 0x21AA || cp >= 0x25AA && cp <= 0x25FE
                || cp == 0xA9 || cp == 0xAE || cp == 0x203C || cp == 0x2049 || cp == 0x2122 || cp == 0x2139
                || cp == 0x2934 || cp == 0x2935 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    private static boolean isRegional(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /**
     * A unicode emoji sequence at start (with variation selectors, skin tones, keycaps, tags and
     * joined parts); returns the index after it, or start.
     */
    private int emoji(String s, int start, int end, int bits) {
        int cp = s.codePointAt(start);
        int k = start + Character.charCount(cp);
        if ((cp >= '0' && cp <= '9') || cp == '#' || cp == '*') {
            // Keycap: the character, an optional FE0F, then 20E3
            int m = k < end && s.charAt(k) == 0xFE0F ? k + 1 : k;
            if (m >= end || s.charAt(m) != 0x20E3) return start;
            k = m + 1;
        } else if (!isEmoji(cp)) {
            return start;
        } else if (isRegional(cp)) {
            if (k < end && isRegional(s.codePointAt(k))) k += 2;
        } else {
            while (k < end) {
                int next = s.codePointAt(k);
                if (next == 0xFE0F || next == 0xFE0E || next == 0x20E3 || next >= 0x1F3FB && next <= 0x1F3FF
                        || next >= 0xE0020 && next <= 0xE007F) {
                    k += Character.charCount(next);
                } else if (next == 0x200D && k + 1 < end && isEmoji(s.codePointAt(k + 1))) {
                    k += 1 + Character.charCount(s.codePointAt(k + 1));
                } else {
                    break;
                }
            }
        }
        String value = s.substring(start, k);
        StringBuffer codes = new StringBuffer();
        for (int p = 0; p < value.length(); p += Character.charCount(value.codePointAt(p))) {
            if (p > 0) codes.append('-');
            codes.append(Integer.toHexString(value.codePointAt(p)));
        }
        flushText();
        writer.emoji(handle, value, codes.toString(), bits);
        return k;
    }
}
