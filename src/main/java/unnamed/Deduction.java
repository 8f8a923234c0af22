/*
 * Immutable record of one solver finding: a kind code, the cell it concerns, a run direction and a
 * digit.
 */
package unnamed;

public final class Deduction {
   public final short kind;
   public final int cell;
   public final int direction;
   public final int digit;

   public Deduction(short kind, int cell, int direction, int digit) {
      this.kind = kind;
      this.cell = cell;
      this.direction = direction;
      this.digit = digit;
   }
}
