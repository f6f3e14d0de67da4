/*
 * copyPrefix returns a new array holding the first length of the values 1 to 9; a length above 9
 * throws.
 */
package lookup;

public final class IndexTable {
  public static final int[] values = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

  public static int[] copyPrefix(int length) {
    int[] result = new int[length];
    System.arraycopy(values, 0, result, 0, length);
    return result;
  }
}
