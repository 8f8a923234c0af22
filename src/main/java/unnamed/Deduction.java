package unnamed;

public final class Deduction {
   /**
    * Kind codes come from the solver; negative kinds mark an inconsistent board.
    */
   public final short kind;
   public final int cell;
   public final int group;
   public final int extra;

   public Deduction(short kind, int cell, int group, int extra) {
      this.kind = kind;
      this.cell = cell;
      this.group = group;
      this.extra = extra;
   }
}
