/*
 * Renders ul, ol and li tags during HTML-to-Spanned conversion. Opening an li drops an invisible
 * marker span at the current end of the text, and closing it replaces that marker with indentation
 * spans covering the item's text. tagStack tracks the open lists so that each item knows its
 * parent kind and depth, and listCounters holds one running number per open ordered list. Items
 * are expected to sit inside a ul or ol, since both li branches read the top of tagStack.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {

    /**
     * Used only to measure the leading margin a BulletSpan adds, so nested bullets can be offset.
     */
    private static final BulletSpan bulletSpan = new BulletSpan(10);

    private Stack<String> tagStack = new Stack<>();

    /**
     * Holds one counter per open ol, with the innermost on top. ul levels push nothing here, so
     * this stack can be shorter than tagStack.
     */
    private Stack<Integer> listCounters = new Stack<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            if (opening) {
                tagStack.push(tag);
            } else {
                tagStack.pop();
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                tagStack.push(tag);
                listCounters.push(1);
            } else {
                tagStack.pop();
                listCounters.pop();
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // Starts each item on its own line unless the text is empty or already ends in a
                // newline.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                String parentTag = tagStack.peek();
                if (parentTag.equalsIgnoreCase("ol")) {
                    // The marker goes in before the number, so the ordered item's span also covers
                    // its "1. " prefix.
                    insertMarker(output, new OrderedItemMarker());
                    output.append(listCounters.peek().toString()).append(". ");
                    // Replaces the top counter with its successor, so after "1. " the next item in
                    // the same list shows "2. ".
                    listCounters.push(listCounters.pop() + 1);
                } else if (parentTag.equalsIgnoreCase("ul")) {
                    insertMarker(output, new UnorderedItemMarker());
                }
            } else {
                if (tagStack.peek().equalsIgnoreCase("ul")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // Nested BulletSpans increase the distance between bullet and text, so we must prevent it.
                    int bulletMargin = 10;
                    // Depth 1 keeps a plain gap of 10. Deeper levels subtract the bullet's own
                    // margin and, past depth 2, also the 20 per extra level that the
                    // LeadingMarginSpan on the same line already shifts.
                    if (tagStack.size() > 1) {
                        //noinspection ConstantConditions
                        bulletMargin = 10 - bulletSpan.getLeadingMargin(true);
                        if (tagStack.size() > 2) {
                            // This gets more complicated when we add a LeadingMarginSpan into the same line:
                            // we have to counter its effect on the bullet as well
                            bulletMargin -= (tagStack.size() - 2) * 20;
                        }
                    }
                    BulletSpan newBullet = new BulletSpan(bulletMargin);
                    applySpans(output, UnorderedItemMarker.class, new LeadingMarginSpan.Standard((tagStack.size() - 1) * 20), newBullet);
                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // The indent is 20 per level beyond the first, then reduced by 20 per level
                    // beyond the second: depth 1 gives 0, depth 2 gives 20, and depth 3 gives 40 -
                    // 20 = 20.
                    int numberMargin = (tagStack.size() - 1) * 20;

                    if (tagStack.size() > 2) {
                        // Same as in unordered lists: counter the effect of nested Spans
                        numberMargin -= (tagStack.size() - 2) * 20;
                    }
                    applySpans(output, OrderedItemMarker.class, new LeadingMarginSpan.Standard(numberMargin));
                }
            }
        }
    }

    /**
     * A zero-length SPAN_MARK_MARK span at the end stays put as text is appended after it, so it
     * records where the item began.
     */
    private static void insertMarker(Editable text, Object markerToInsert) {
        int len = text.length();
        text.setSpan(markerToInsert, len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Takes the most recent marker of the given kind, removes it, and spans each replacement from
     * the marker's position to the current end. An item with no text gets no spans.
     */
    private static void applySpans(Editable text, Class<?> kind, Object... replaces) {
        int len = text.length();
        Object obj = findLastSpan((Spanned) text, kind);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        if (where != len) {
            for (Object replace : replaces) {
                text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns the last matching span in the array that getSpans gives, or null when there is none.
     */
    private static Object findLastSpan(Spanned text, Class<?> kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);

        if (spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    /**
     * These marker types exist only so that applySpans can find the markers again by class.
     */
    private static class OrderedItemMarker {

    }

    private static class UnorderedItemMarker {

    }

}
