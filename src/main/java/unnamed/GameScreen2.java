/*
 * Runs puzzle generation on a background thread and reports its progress as status text on the
 * midlet. startGeneration stores the board size and starts a GenerateTask, which keeps calling
 * generateBoard until a board exists. This object is passed to the generator, and the on/show
 * methods turn running counts and percentages into status messages. The static accessors let the
 * task reach the private board, the midlet and the inherited latch state.
 */
package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

public final class GameScreen2 extends Latch {
   private KakuroMidlet midlet;
   private SudokuBoard board = null;
   private int rows;
   private int cols;
   private int maskCount;
   private int gameCount;
   private int seed;

   public GameScreen2(KakuroMidlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Rows and columns must be stored before the task starts, because generateBoard reads them on
    * the worker thread.
    */
   public final void startGeneration(int rows, int cols) {
      this.rows = rows;
      this.cols = cols;
      GenerateTask task = new GenerateTask(this);
      new Thread(task).start();
   }

   /**
    * One generation attempt; a null result leaves board unset, so the task's loop tries again.
    */
   private void generateBoard() {
      SudokuBoard board = PuzzleGenerator.generate(rows, cols, 4, 0, this);
      if(board != null) {
         // The seed last set is stored on the board as its code.
         board.setCode(seed);
         this.board = board;
      }
   }

   private void showMessage(String message) {
      this.midlet.setStatus(message);
   }

   public final void showMultiSolution() {
      this.showMessage(Strings.get("multiSol"));
   }

   /**
    * The counter is never reset here, so it counts over the screen's whole life; its value follows
    * the localized prefix, e.g. the third game shows the prefix then 3.
    */
   public final void onGameConstructed() {
      ++this.gameCount;
      this.showMessage(new StringBuffer().append(Strings.get("constructGame")).append(this.gameCount).toString());
   }

   public final void onMaskConstructed() {
      ++this.maskCount;
      this.showMessage(new StringBuffer().append(Strings.get("constructMask")).append(this.maskCount).toString());
   }

   public final void showNoSolution() {
      this.showMessage(Strings.get("noSol"));
   }

   /**
    * Two-line status: the game counter line, then the solved prefix with the percent, e.g. 40 ends
    * in 40%.
    */
   public final void showSolvedPercent(int percent) {
      this.showMessage(new StringBuffer().append(Strings.get("constructGame")).append(this.gameCount).append('\n').append(Strings.get("solved")).append(String.valueOf(percent)).append('%').toString());
   }

   public final boolean isGameReady() {
      if(this.gameCount % 1 == 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void setSeed(int seed) {
      this.seed = seed;
   }

   public static boolean canContinue(GameScreen2 screen) {
      return screen.acquire();
   }

   public static boolean isHeld(GameScreen2 screen) {
      return screen.held;
   }

   public static SudokuBoard getBoard(GameScreen2 screen) {
      return screen.board;
   }

   public static void generateStep(GameScreen2 screen) {
      screen.generateBoard();
   }

   public static KakuroMidlet getMidlet(GameScreen2 screen) {
      return screen.midlet;
   }
}
