package app.serial;

/**
 * Several overloads differ only in parameter type, so Java picks the most specific one: store(e,
 * 5) binds to the int form and store(e, true) to the boolean form, never to store(Object, Object).
 */
public interface ValueWriter {

    void store(Object entity);
    void store(Object entity, int value);
    void store(Object entity, Object value);
    /**
     * A bare null second argument binds here rather than to the Object form, since String is more
     * specific.
     */
    void store(Object entity, String tag);
    void store(Object entity, String tag, int type);
    void store(Object entity, String tag, String link);
    void store(Object entity, String tag, String link, int type);
    void store(Object entity, String tag, String link, boolean mark, int type);

    void store(Object entity, boolean mark);

    void fetch(Object entity);
    void fetch(Object entity, int type);
    void fetch(Object entity, String tag, int type);
    void fetch(Object entity, String tag, String link, int type);
    void fetch(Object entity, boolean mark);

    void drop(Object entity);

    void drop(Object entity, int index);
    void drop(Object entity, String tag, int index);

    void update(Object entity);
    void update(Object entity, int index);
    void update(Object entity, String tag, int index);

    void flush(Object entity);
    void flush(Object entity, int index);
    void flush(Object entity, String tag, int index);

    void mark(Object entity);
    void mark(Object entity, int value);

    void lock(Object entity);
    void unlock(Object entity);

    void open(Object entity);

    void reset(Object entity);

    void enable(Object entity);
    void disable(Object entity);

    void release(Object entity);
}
