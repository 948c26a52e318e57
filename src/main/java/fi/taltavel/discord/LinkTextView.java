/*
 * A text view that takes only touches that begin on a clickable span and returns false for all
 * others, so they fall through to the parent view. The outer onTouchEvent decides on ACTION_DOWN
 * whether a span lies under the finger; when one does, it hands the event to TextView, which
 * passes it to the installed movement method. LinkTouchMovementMethod records the press in the
 * view's pressed, pressedSpan, pressTime and consumed fields, and the outer method returns
 * consumed as its result and clears the press on up or cancel.
 */
package fi.taltavel.discord;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/*
    A TextView which only handles touches that start on a ClickableSpan.
    The span's click is fired when the finger is lifted on the same span
    before the long press timeout has passed.
*/

public class LinkTextView extends TextView {
    /**
     * pressed is set by startPress and cleared only at the end of an up or cancel; consumed is
     * reset at the start of each touch event and set when the movement method handled it.
     */
    private boolean pressed, consumed;
    private ClickableSpan pressedSpan;
    private long pressTime;

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    private boolean isLinkPressed() {
        return pressed;
    }

    /**
     * Keeps the span under the finger and the down time used later for the long press check.
     */
    private void startPress(ClickableSpan span, MotionEvent event) {
        pressed    = true;
        pressedSpan = span;
        pressTime   = event.getEventTime();
        consumed    = true;
    }

    private void releasePress(ClickableSpan span, MotionEvent event, TextView widget) {
        // Only a release on the pressed span before the long press timeout counts as a click
        if (pressedSpan != null && pressedSpan == span) {
            // With a 500 ms timeout, a press at event time 1000 released at 1300 fires onClick and
            // one released at 1600 does not; either way the event counts as consumed.
            if (event.getEventTime() - pressTime < ViewConfiguration.getLongPressTimeout())
                pressedSpan.onClick(widget);
        }
        consumed = true;
    }

    public static class LinkTouchMovementMethod extends LinkMovementMethod {
        /**
         * All per-press state lives in the LinkTextView, not here, so one instance can serve every
         * view.
         */
        private static final LinkTouchMovementMethod INSTANCE = new LinkTouchMovementMethod();

        /**
         * getSpans also returns spans that merely end at off; the start <= off < end test drops
         * them, so for a span over 5 to 10, offset 10 is found by getSpans but rejected.
         */
        private ClickableSpan findSpanAtOffset(Spannable buffer, int off) {
            ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

            for (int i = 0; i < spans.length; i++) {
                int start = buffer.getSpanStart(spans[i]);
                int end   = buffer.getSpanEnd  (spans[i]);
                if (off >= start && off < end)
                    return spans[i];
            }
            return null;
        }

        /**
         * Turns the touch point into layout coordinates by removing padding and adding scroll: x
         * 50 with left padding 10 and scrollX 0 becomes 40. That point is then mapped to a line
         * and a character offset.
         */
        private ClickableSpan findSpanAtTouch(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                int x = (int) event.getX(); 
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                // Points outside the text layout, such as in the padding, hit no span.
                if (x < 0 || x > layout.getWidth() || y < 0 || y > layout.getHeight())
                    return null;

                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                return findSpanAtOffset(buffer, off);
            }
            return null;
        }

        public static LinkTouchMovementMethod getInstance() {
            return INSTANCE;
        }
    	
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            final int action = event.getAction();
            // Any other action goes straight to the default Touch handling at the end.
            if (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL)
            {
                LinkTextView view = widget instanceof LinkTextView ? (LinkTextView)widget : null;
                boolean linkIsPressed = false;
                if (view != null && view.isLinkPressed())
                    linkIsPressed = true;

                // A cancel during a press drops the highlight without clicking; the outer method
                // then clears the press.
                if (action == MotionEvent.ACTION_CANCEL && linkIsPressed) {
                    Selection.removeSelection(buffer);
                    view.consumed = true;
                    return true;
                }
                else if (action == MotionEvent.ACTION_MOVE && linkIsPressed) {
                    ClickableSpan span = findSpanAtTouch(widget, buffer, event);
                    if (view.pressedSpan != span) {
                        view.pressedSpan = null;
                        Selection.removeSelection(buffer);
                    }
                    return true;
                }
                else if (action == MotionEvent.ACTION_UP && linkIsPressed) {
                    ClickableSpan span = findSpanAtTouch(widget, buffer, event);
                    view.releasePress(span, event, widget);
                    Selection.removeSelection(buffer);
                    return true;
                }
                else if (action != MotionEvent.ACTION_DOWN) {
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
                else {
                    // A down on a span starts a press and selects the span's text as feedback; a
                    // down elsewhere, or on a plain TextView, is left to Touch and reported
                    // unhandled.
                    ClickableSpan span = findSpanAtTouch(widget, buffer, event);
                    if (span != null && view != null) {
                        view.startPress(span, event);
                        Selection.setSelection(buffer,
                            buffer.getSpanStart(span),
                            buffer.getSpanEnd(span));
                        return true;
                    }
                    else {
                        Selection.removeSelection(buffer);
                        Touch.onTouchEvent(widget, buffer, event);
                        return false;
                    }
                }
            }
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean result = false;
        consumed = false;

        // Runs the movement method's hit test directly; long-clickable is on only while a touch on
        // a span is in progress, and a down on no span is declined.
        if (action == MotionEvent.ACTION_DOWN) {
            CharSequence content = getText();

            boolean hasSpans = content instanceof Spannable &&
                LinkTouchMovementMethod.getInstance().findSpanAtTouch(
                    this, (Spannable)content, event) != null;

            setLongClickable(hasSpans);
            if (!hasSpans) return result;
        }
        else if (!isLinkPressed()) {
            if (action == MotionEvent.ACTION_UP || 
                action == MotionEvent.ACTION_CANCEL)
                setLongClickable(false);
            return result;
        }

        // Called for its effect on the movement method; only consumed, set there, decides the
        // result.
        super.onTouchEvent(event);
        result = consumed;

        // The press ends on up or cancel whatever the movement method did, so the next gesture
        // starts with no press.
        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_CANCEL) 
        {
            pressed    = false;
            pressedSpan = null;
            setLongClickable(false);
        }
        return result;
    }
}
