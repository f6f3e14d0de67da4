/*
 * Maps opcodes 1 to 9 to membership, comparison and "boolean" operator text; any other opcode
 * throws a NullPointerException through throw null.
 */
package lookup;

public final class OperatorNames {
  public static String operatorSymbol(int opcode) {
    switch (opcode) {
      case 1: return "IN";
      case 2: return "NOT IN";
      case 3: return "<";
      case 4: return ">";
      case 5: return "==";
      case 6: return "!=";
      case 7: return ">=";
      case 8: return "<=";
      case 9: return "boolean";
      default: throw null;
    }
  }
}
