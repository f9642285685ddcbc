/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework;

public final class APDU {
    private byte[] buffer = new byte[261];

    public byte[] getBuffer() {
        return buffer;
    }

    public short setIncomingAndReceive() {
        return 0;
    }
}
