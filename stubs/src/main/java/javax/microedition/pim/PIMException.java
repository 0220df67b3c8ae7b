// Stand-in for JSR 75 javax.microedition.pim.PIMException, which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

/** Thrown when a PIM operation fails, e.g. opening a list type the stand-in does not have. */
public class PIMException extends Exception {
    /**
     * Keeps no reason code, unlike JSR 75's PIMException, which has getReason().
     */
    public PIMException(String message) {
        super(message);
    }
}
