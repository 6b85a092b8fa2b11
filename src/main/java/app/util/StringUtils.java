/*
 * Static string helpers that build messages with StringBuilder, StringBuffer or concatenation,
 * plus a linear coordinate scaling formula. Several of them take a caller's builder, append to it,
 * and return or log the combined text, so that builder keeps the appended content afterwards.
 */
package app.util;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.AppLogger;

import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Tokenizer;
import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

    /**
     * Maps a coordinate into another frame: for original 30, cpX 10, ratio 2 and toX 5, the result
     * is (30 - 10) * 2 + 5 = 45.
     */
    public static float scaleValue(float original, float cpX, float ratio, float toX) {
        return (original - cpX) * ratio + toX;
    }

    /**
     * Trims leading and trailing whitespace, so a field holding only spaces yields an empty
     * string.
     */
    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Returns the exception built by the tokenizer rather than throwing it; the caller must throw
     * it.
     */
    public static TextParseException newTokenizerException(String prefix, String message, Tokenizer tokenizer) {
        return tokenizer.exception(new StringBuffer().append(prefix).append(message).toString());
    }

    /**
     * A null exception message is appended as the text "null".
     */
    public static void logException(Exception e, StringBuilder builder, String suffix) {
        builder.append(e.getMessage());
        builder.append(suffix);
        AppLogger.error(builder.toString());
    }

    public static void appendSeparated(StringBuilder builder, String first, char separator, String second) {
        builder.append(first);
        builder.append(separator);
        builder.append(second);
    }

    public static String appendViewText(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(recyclerView.toString());
        return builder.toString();
    }

    public static String concatWithInt(String prefix, int value) {
        return prefix + value;
    }

    /**
     * Concatenation uses the fragment's toString, or the text "null" when the fragment is null.
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuffer newStringBuffer(String value) {
        return new StringBuffer().append(value);
    }

    public static StringBuilder newStringBuilder(String value) {
        return new StringBuilder().append(value);
    }
}
