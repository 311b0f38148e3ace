/*
 * Small helpers that append a description, either a RecyclerView's exception label or a parser's
 * position plus a separator, to a builder and return the text, plus a factory for a builder
 * pre-filled with a string.
 */
package app.text;

import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class StringBuilderUtil {

    public static String appendRecyclerState(RecyclerView r, StringBuilder sb) {
        sb.append(r.exceptionLabel());
        return sb.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder stringBuilder, String separator) {
        stringBuilder.append(parser.getPositionDescription());
        stringBuilder.append(separator);
        return stringBuilder.toString();
    }

    /**
     * StatusCheckTask uses this to start a status line with the formatted time before appending
     * the message.
     */
    public static StringBuilder newBuilder(String instantString) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(instantString);
        return stringBuilder;
    }
}
