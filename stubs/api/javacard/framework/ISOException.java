/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework;

public class ISOException extends RuntimeException {
    private short reason;

    public ISOException(short sw) {
        reason = sw;
    }

    public short getReason() {
        return reason;
    }

    public static void throwIt(short sw) {
        throw new ISOException(sw);
    }
}
