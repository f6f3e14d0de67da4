/*
 * Appends text and then one char to the given builder, changing it, and returns its whole
 * contents.
 */
package app.text;

public final class StringBuilders {
    public static String appendStringAndChar(final StringBuilder target, final String text,
            final char suffix) {
        return target.append(text).append(suffix).toString();
    }
}
