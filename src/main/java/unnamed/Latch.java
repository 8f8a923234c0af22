/*
 * Guards a held flag under the object lock; acquire and release each return true only when they
 * flip it.
 */
package unnamed;

public abstract class Latch {

    public boolean held = false;

    public Latch() {
    }


    public final synchronized boolean release() {
        if (!held) {
            return false;
        }
        held = false;
        return true;
    }

    public final synchronized boolean acquire() {
        if (held) {
            return false;
        }
        held = true;
        return true;
    }
}
