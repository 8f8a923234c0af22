/*
 * Worker body for board generation: once the latch is acquired, it keeps generating while the
 * latch stays held and no board exists, then, if release succeeds, posts a loader that hands the
 * board to the midlet on the UI thread.
 */
package unnamed;

public final class GenerateTask implements Runnable {
   private final GameScreen2 screen;

   public GenerateTask(GameScreen2 screen) {
      this.screen = screen;
   }

   public final void run() {
      if(GameScreen2.canContinue(this.screen)) {
         while(GameScreen2.isHeld(this.screen) && GameScreen2.getBoard(this.screen) == null) {
            GameScreen2.generateStep(this.screen);
         }

         if(this.screen.release()) {
            Runnable loader = new Runnable() {
               public final void run() {
                  GameScreen2.getMidlet(GenerateTask.getOwner(GenerateTask.this)).loadBoard(GameScreen2.getBoard(GenerateTask.getOwner(GenerateTask.this)));
               }
            };
            GameScreen2.getMidlet(this.screen).runOnUiThread(loader);
         }
      }

   }

   public static GameScreen2 getOwner(GenerateTask task) {
      return task.screen;
   }
}
