/*
 * Appends value and terminator onto input, copies input's whole text into sink, and returns a
 * fresh empty builder while input stays modified.
 */
package app.tracking;

public final class LongAppender {
  public static StringBuilder appendLong(StringBuilder input, long value,
                                         char terminator, StringBuffer sink) {
    sink.append(input.append(value).append(terminator).toString());
    return new StringBuilder();
  }
}
