package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import de.seldadex.kakuro.midlet.KakuroMidlet;

/**
 * Starts KakuroMidlet in MicroEmulator without a window, in the test's own JVM, and acts on its
 * screens as a user would: every action runs on the display's event thread, where the phone
 * delivers key presses and commands.
 */
public final class MidletHarness {

    /**
     * These are handed straight to keyPressed, next to character codes such as '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * This is in milliseconds and bounds every wait in the harness.
     */
    public static final long TIMEOUT = 10000;

    private MidletHarness() {
    }

    /** Starts the MIDlet with empty record stores kept in memory; returns once it shows a screen. */
    public static KakuroMidlet start() throws Exception {
        // A MIDlet still running would be destroyed by the next start only after the new record
        // stores exist, and its destroyApp would save into them: it is ended first.
        Object previous = MIDletBridge.getCurrentMIDlet();
        if (previous instanceof KakuroMidlet && running((KakuroMidlet) previous)) {
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext((KakuroMidlet) previous));
        }
        // "--rms memory" keeps record stores in memory, so each start begins with none. The system
        // class loader makes the MIDlet's classes the test's own, so the casts work and static
        // state such as Themes is shared.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                KakuroMidlet.class.getName()});
        // Headless.main may return before the MIDlet exists or shows a screen, so this polls for
        // both.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof KakuroMidlet && Display.getDisplay((KakuroMidlet) midlet).getCurrent() != null) {
                return (KakuroMidlet) midlet;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet shows no screen");
    }

    /** The screen shown, or null once the MIDlet has ended. */
    public static Displayable current(KakuroMidlet midlet) {
        if (!running(midlet)) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the screen shown is of the given type, after the queued events have run. */
    public static <T extends Displayable> T waitFor(KakuroMidlet midlet, Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // settle runs first, so a screen change queued by the last action is seen on this
            // pass.
            settle(midlet);
            Displayable shown = current(midlet);
            if (type.isInstance(shown)) {
                return type.cast(shown);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("expected " + type.getSimpleName() + ", shown: " + current(midlet));
    }

    /** Runs the work on the event thread and waits for it; what it throws is thrown here. */
    public static void onUiThread(KakuroMidlet midlet, final Runnable work) throws Exception {
        // The anonymous Runnable can only write to final arrays, which carry the result back to
        // the waiting thread.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        // callSerially queues behind events already posted, so the work sees their effects.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    work.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT;
        // The loop guards against spurious wakeups, and left is recomputed so the whole wait stays
        // within TIMEOUT.
        synchronized (done) {
            while (!done[0]) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("the event thread did not run the work");
                }
                done.wait(left);
            }
        }
        // Exceptions are rethrown as they are. Errors, assertion failures among them, come back as
        // an AssertionError with the original as its cause.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Whether the MIDlet still runs: notifyDestroyed (Exit) ends it, but not the JVM. */
    public static boolean running(KakuroMidlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Waits until the runnables posted so far (callSerially) have run. */
    public static void settle(KakuroMidlet midlet) throws Exception {
        // An ended MIDlet runs no more events, so this returns at once instead of waiting out
        // TIMEOUT.
        if (!running(midlet)) {
            return;
        }
        // When the empty work runs, everything posted before it has run.
        onUiThread(midlet, new Runnable() {
            public void run() {
            }
        });
    }

    /** Chooses a List entry as the select key does. */
    public static void choose(KakuroMidlet midlet, final List list, final int index) throws Exception {
        onUiThread(midlet, new Runnable() {
            public void run() {
                // The index is selected first, so the listener reading the selection finds this
                // entry.
                list.setSelectedIndex(index, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
            }
        });
        settle(midlet);
    }

    /** Fires the command with this label through the screen's own CommandListener. */
    public static void fire(KakuroMidlet midlet, final Displayable screen, String label) throws Exception {
        final Command command = command(screen, label);
        onUiThread(midlet, new Runnable() {
            public void run() {
                listener(screen).commandAction(command, screen);
            }
        });
        settle(midlet);
    }

    /** Presses keys on the canvas, one after the other, as the phone's keypad does. */
    public static void press(KakuroMidlet midlet, final Canvas canvas, int... keyCodes) throws Exception {
        // Each key gets its own round trip, so runnables one key posts run before the next key.
        for (final int keyCode : keyCodes) {
            onUiThread(midlet, new Runnable() {
                public void run() {
                    invoke(canvas, Canvas.class, "keyPressed", keyCode);
                }
            });
        }
        settle(midlet);
    }

    /**
     * The first command with this label wins. Labels follow the current language, so callers pass
     * Strings.get results.
     */
    public static Command command(Displayable screen, String label) {
        Vector commands = (Vector) invoke(screen, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (label.equals(command.getLabel())) {
                return command;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + screen);
    }

    public static CommandListener listener(Displayable screen) {
        return (CommandListener) invoke(screen, Displayable.class, "getCommandListener");
    }

    /** MicroEmulator keeps these members package-private or protected: reached by reflection. */
    private static Object invoke(Object target, Class<?> owner, String name, Object... args) {
        try {
            // Every argument is taken as an int parameter. This covers keyPressed(int) and methods
            // without arguments, looked up on the declaring class passed as owner.
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
            }
            Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The called method's own RuntimeException surfaces as it is; checked causes are
            // wrapped.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
