/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework;

public abstract class Applet {
    protected Applet() {
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) throws ISOException {
        ISOException.throwIt((short) 0x6A81);
    }

    public abstract void process(APDU apdu) throws ISOException;

    public boolean select() {
        return true;
    }

    public void deselect() {
    }

    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        return null;
    }

    protected final void register() {
    }

    protected final void register(byte[] bArray, short bOffset, byte bLength) {
    }

    protected final boolean selectingApplet() {
        return false;
    }
}
