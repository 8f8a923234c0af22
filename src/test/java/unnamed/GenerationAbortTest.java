/*
 * Drives the main menu into board generation, holds the generator at a progress report and gives
 * the abort while it is held, then checks that the main menu returns and that Resume still plays
 * the built-in 7x7 board. The hold comes from taking the lock on the progress item's text inside
 * one callback on the event thread. The generator thread is found by scanning every thread's stack
 * for a GenerateTask frame, and the test waits until that thread is BLOCKED. After the release,
 * the test polls until no such thread is left and settles the queued events before it checks the
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;
import de.seldadex.midlet.MyCanvas;

public class GenerationAbortTest {

    @Test
    public void abortDuringGenerationReturnsToTheMenuAndHandsNoBoardOn() throws Exception {
        final KakuroMidlet midlet = MidletHarness.start();
        MainMenu menu = MidletHarness.waitFor(midlet, MainMenu.class);
        MidletHarness.choose(midlet, menu, indexOf(menu, Strings.get("generate")));
        final Canvas sizeList = MidletHarness.waitFor(midlet, Canvas.class);
        final Command ok = MidletHarness.command(sizeList, Strings.get("ok"));

        // A PC generates a board in milliseconds, a phone takes seconds: to abort while the
        // generator runs, the test holds it at its next progress report (StringItem.setText locks
        // the item's text) until the abort is given.
        final boolean[] aborted = new boolean[1];
        // Starting, holding and aborting all run in this one callback, so the abort is given while
        // the generator still waits on the lock taken below.
        MidletHarness.onUiThread(midlet, new Runnable() {
            public void run() {
                MidletHarness.listener(sizeList).commandAction(ok, sizeList);
                // The progress form is read from the MIDlet's private field, since the OK command
                // just fired is what put it there.
                ProgressForm form = (ProgressForm) field(midlet, KakuroMidlet.class, "createGameScreen");
                // The form's first item is the StringItem whose private text object the generator
                // must lock to report progress.
                synchronized (field(form.get(0), StringItem.class, "stringComponent")) {
                    // This is null after TIMEOUT if no generator ever blocked. The failed
                    // assertion is then handed back to the test thread by onUiThread.
                    Thread generator = waitForBlockedGenerator();
                    assertTrue("no generation runs", generator != null);
                    MidletHarness.listener(form).commandAction(
                            MidletHarness.command(form, Strings.get("abort")), form);
                    aborted[0] = true;
                }
            }
        });
        // This is true only if the callback ran to its end, because onUiThread waits for it and
        // rethrows what it threw.
        assertTrue(aborted[0]);
        MainMenu after = MidletHarness.waitFor(midlet, MainMenu.class);

        // The generator ends once released; whatever it would hand on is queued by then.
        long end = System.currentTimeMillis() + MidletHarness.TIMEOUT;
        while (generatorThread() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the generator still runs", null, generatorThread());
        // Runs everything the finished generator posted with callSerially, so the check below sees
        // its effect.
        MidletHarness.settle(midlet);
        assertSame(after, MidletHarness.current(midlet));
        // Entry 0 is the Resume entry, and its label still names the board that was loaded before.
        assertTrue(after.getString(0), after.getString(0).endsWith("7x7"));
        // Resume still plays the 7x7 board: no board, not even an empty one, was handed on.
        MidletHarness.choose(midlet, after, 0);
        MyCanvas play = MidletHarness.waitFor(midlet, MyCanvas.class);
        assertEquals("7x7", ((Game) play.game).board.getLabel());
    }

    /**
     * Looks for an exact label match and fails the test rather than return a missing index.
     */
    private static int indexOf(MainMenu menu, String entry) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                return i;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Spins with yield until TIMEOUT. BLOCKED means the thread waits to enter a monitor, here the
     * one the callback holds.
     */
    private static Thread waitForBlockedGenerator() {
        long end = System.currentTimeMillis() + MidletHarness.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Thread generator = generatorThread();
            if (generator != null && generator.getState() == Thread.State.BLOCKED) {
                return generator;
            }
            Thread.yield();
        }
        return null;
    }

    /**
     * Returns the first thread found with a GenerateTask frame anywhere in its stack, or null if
     * there is none. Any thread inside that class counts, not just one started for this test.
     */
    private static Thread generatorThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals(GenerateTask.class.getName())) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Reads a field declared on exactly the given class, not on its superclasses, so the caller
     * passes the declaring class. Reflection failures become RuntimeException.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
