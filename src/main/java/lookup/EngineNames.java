/*
 * Maps codes 1 to 3 to fixed names; any other code throws a NullPointerException.
 */
package lookup;

public final class EngineNames {
  public static String engineName(int code) {
    switch (code) {
      case 1: return "di";
      case 2: return "backend";
      case 3: return "pl";
      default: throw null;
    }
  }
}
