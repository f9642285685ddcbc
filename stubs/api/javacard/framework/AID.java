/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework;

public final class AID {
    private byte[] aid;

    public AID(byte[] bArray, short offset, byte length) {
        aid = new byte[length];
        for (short i = 0; i < length; i++)
            aid[i] = bArray[offset + i];
    }

    public byte getBytes(byte[] dest, short offset) {
        for (short i = 0; i < aid.length; i++)
            dest[offset + i] = aid[i];
        return (byte) aid.length;
    }
}
