/*
 * Stand-in Java Card development kit (stubs/): not a real kit. The card side shared by the
 * stand-in simulators cref and jcwde: a server on a loopback port (-p) speaking the stand-in
 * wire protocol of apdutool (each frame a two-byte length and its bytes; the card sends its ATR
 * first; a closed connection is a power down), and the installer applet that takes the CAP
 * download of scriptgen and the create-applet command.
 */
package com.sun.javacard.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Card {

    public static final byte[] INSTALLER_AID = { (byte) 0xa0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x01, 0x08, 0x01 };
    public static final byte[] ATR = { 0x3b, (byte) 0xf0, 0x11, 0x00, (byte) 0xff, 0x00 };

    private boolean installerSelected;
    private Map<Integer, ByteArrayOutputStream> download;

    /** The port of the -p option, 9025 without it. */
    public static int port(String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-p"))
                return Integer.parseInt(args[i + 1]);
        }
        return 9025;
    }

    /** Serves one terminal connection after the other, until the process is ended. */
    public void serve(String name, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        System.out.println(name + " stand-in card listening on port " + port);
        while (true) {
            Socket socket = server.accept();
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                writeFrame(out, ATR);
                while (true) {
                    byte[] apdu = new byte[in.readUnsignedShort()];
                    in.readFully(apdu);
                    writeFrame(out, transmit(apdu));
                }
            } catch (IOException e) {
                // the terminal closed the connection: power down
            } finally {
                socket.close();
                installerSelected = false;
            }
        }
    }

    public static void writeFrame(DataOutputStream out, byte[] frame) throws IOException {
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    public static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4)
            return sw(0x6700);
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 5 + lc)
            return sw(0x6700);
        byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : 4, 5 + lc - (apdu.length > 5 ? 0 : 1));
        if ((apdu[1] & 0xFF) == 0xA4 && apdu[2] == 0x04) {
            installerSelected = Arrays.equals(data, INSTALLER_AID);
            return installerSelected ? sw(0x9000) : select(apdu, data);
        }
        if (installerSelected && (apdu[0] & 0xFF) == 0x80)
            return installer(apdu[1] & 0xFF, apdu[2] & 0xFF, data);
        return process(apdu);
    }

    private byte[] installer(int ins, int component, byte[] data) {
        switch (ins) {
        case 0xB0:
            download = new LinkedHashMap<Integer, ByteArrayOutputStream>();
            return sw(0x9000);
        case 0xB2:
            if (download == null)
                return sw(0x6985);
            download.put(component, new ByteArrayOutputStream());
            return sw(0x9000);
        case 0xB4:
            if (download == null || download.get(component) == null)
                return sw(0x6985);
            download.get(component).write(data, 0, data.length);
            return sw(0x9000);
        case 0xBC:
            return sw(download == null || download.get(component) == null ? 0x6985 : 0x9000);
        case 0xBA:
            if (download == null)
                return sw(0x6985);
            Map<Integer, byte[]> comps = new LinkedHashMap<Integer, byte[]>();
            for (Map.Entry<Integer, ByteArrayOutputStream> e : download.entrySet())
                comps.put(e.getKey(), e.getValue().toByteArray());
            download = null;
            try {
                return load(Pkg.fromComponents(comps));
            } catch (IOException e) {
                System.out.println("CAP download refused: " + e.getMessage());
                return sw(0x6A80);
            }
        case 0xB8:
            if (data.length < 1 || data.length < 1 + data[0])
                return sw(0x6A80);
            return create(Arrays.copyOfRange(data, 1, 1 + data[0]));
        default:
            return sw(0x6D00);
        }
    }

    /** A downloaded package. */
    protected abstract byte[] load(Pkg pkg);

    /** The create-applet command of the installer. */
    protected abstract byte[] create(byte[] appletAID);

    /** SELECT of an AID other than the installer's. */
    protected abstract byte[] select(byte[] apdu, byte[] aid);

    /** Any other command. */
    protected abstract byte[] process(byte[] apdu);
}
