/*
 * Appends middle and separator onto input itself, then copies input's whole text into sink.
 */
package app.backend;

public final class CharAppender {
  public static void appendTo(StringBuilder input, String middle, char separator,
                              StringBuffer sink) {
    sink.append(input.append(middle).append(separator).toString());
  }
}
