package app.serial;

/**
 * Receives what MarkdownParser finds, in text order: runs of text, single items and the start and
 * end of each construct. The handle is the object passed to MarkdownParser.parse; bits are the
 * style bits that MarkdownParser describes.
 */
public interface ValueWriter {

    void store(Object handle);
    void store(Object handle, int value);
    void startLink(Object handle, Object key);
    /**
     * The language is null when the block names none.
     */
    void startCodeBlock(Object handle, String language);
    void text(Object handle, String text, int bits);
    void store(Object handle, String tag, String link);
    void emoji(Object handle, String emoji, String codes, int bits);
    void customEmoji(Object handle, String name, String id, boolean animated, int bits);

    void startListLevel(Object handle, boolean bullet);

    void endList(Object handle);
    void fetch(Object handle, int type);
    void link(Object handle, String url, int bits);
    void timestamp(Object handle, String seconds, String style, int bits);
    void endListLevel(Object handle, boolean bullet);

    void endLink(Object handle);

    void startListItem(Object handle, int number);
    void userMention(Object handle, String id, int bits);

    void endCodeBlock(Object handle);
    void everyoneMention(Object handle, int bits);
    void roleMention(Object handle, String id, int bits);

    void startQuote(Object handle);
    void hereMention(Object handle, int bits);
    void channelMention(Object handle, String id, int bits);

    void endQuote(Object handle);
    void mark(Object handle, int value);

    void endListItem(Object handle);
    void startSubtext(Object handle);

    void endSubtext(Object handle);

    void startSpoiler(Object handle);

    void endSpoiler(Object handle);
    void disable(Object handle);

    void release(Object handle);
}
