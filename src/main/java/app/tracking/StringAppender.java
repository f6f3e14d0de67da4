/*
 * Appends value and terminator onto input and copies input's whole text into sink.
 */
package app.tracking;

public final class StringAppender {
  public static StringBuilder appendString(StringBuilder input, String value,
                                           char terminator, StringBuffer sink,
                                           String resetPrefix) {
    sink.append(input.append(value).append(terminator).toString());
    // The returned builder starts with resetPrefix, and input is left holding the appended text.
    return new StringBuilder().append(resetPrefix);
  }
}
