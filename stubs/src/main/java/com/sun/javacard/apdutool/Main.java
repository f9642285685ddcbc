/*
 * Stand-in Java Card development kit (stubs/): not a real kit. apdutool: runs APDU scripts
 * (powerup; APDUs as "0x.. 0x.. ... ;" with CLA INS P1 P2 Lc data Le; powerdown; // comments)
 * against the stand-in card on a loopback port, printing each command and the card's answer.
 * apdutool [-h host] [-p port] [-nobanner] [-noatr] [-t0] [-o output] script...
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.standin.Card;
import com.sun.javacard.standin.Pkg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Main {

    private String host = "localhost";
    private boolean atr = true;
    private PrintStream out = System.out;
    private Socket socket;

    public static void main(String[] args) {
        Main tool = new Main();
        List<String> scripts = new ArrayList<String>();
        try {
            for (int i = 0; i < args.length; i++) {
                // Options other than -h, -p, -noatr and -o, such as -nobanner and -t0, are skipped
                // without effect, and this stub never prints a banner; the kit's apdutool prints a
                // banner unless -nobanner is given.
                if (args[i].equals("-h"))
                    tool.host = args[++i];
                else if (args[i].equals("-p"))
                    i++;
                else if (args[i].equals("-noatr"))
                    tool.atr = false;
                else if (args[i].equals("-o"))
                    tool.out = new PrintStream(new FileOutputStream(args[++i]), true);
                else if (!args[i].startsWith("-"))
                    scripts.add(args[i]);
            }
            if (scripts.isEmpty())
                throw new IllegalArgumentException("usage: apdutool [options] script...");
            for (String script : scripts)
                tool.run(new String(Files.readAllBytes(Paths.get(script))), Card.port(args));
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private void run(String script, int port) throws IOException {
        for (String statement : script.replaceAll("//[^\n]*", "").split(";")) {
            statement = statement.trim();
            if (statement.isEmpty())
                continue;
            if (statement.equals("powerup")) {
                try {
                    socket = new Socket(host, port);
                } catch (IOException e) {
                    throw new IOException("no card at " + host + ":" + port + " (" + e.getMessage() + ")");
                }
                byte[] answer = read();
                if (atr)
                    out.println("ATR = " + Pkg.hex(answer, 0, answer.length));
            } else if (statement.equals("powerdown")) {
                close();
            } else {
                send(statement.split("\\s+"));
            }
        }
        close();
    }

    private void send(String[] tokens) throws IOException {
        if (socket == null)
            throw new IOException("APDU before powerup: " + String.join(" ", tokens));
        byte[] b = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++)
            b[i] = (byte) Integer.parseInt(tokens[i].replaceFirst("^0[xX]", ""), 16);
        int lc = b.length > 4 ? b[4] & 0xFF : -1;
        if (b.length != 5 + lc + 1)
            throw new IOException("bad APDU, CLA INS P1 P2 Lc data Le expected: " + String.join(" ", tokens));
        // without data the Lc byte is left out
        byte[] apdu = new byte[lc == 0 ? 5 : b.length];
        System.arraycopy(b, 0, apdu, 0, 4);
        if (lc == 0)
            apdu[4] = b[5];
        else
            System.arraycopy(b, 4, apdu, 4, b.length - 4);
        Card.writeFrame(new DataOutputStream(socket.getOutputStream()), apdu);
        byte[] answer = read();
        StringBuilder line = new StringBuilder(String.format("CLA: %02x, INS: %02x, P1: %02x, P2: %02x, Lc: %02x", b[0], b[1], b[2], b[3], lc));
        for (int i = 5; i < 5 + lc; i++)
            line.append(String.format(", %02x", b[i]));
        line.append(String.format(", Le: %02x", answer.length - 2));
        for (int i = 0; i < answer.length - 2; i++)
            line.append(String.format(", %02x", answer[i]));
        line.append(String.format(", SW1: %02x, SW2: %02x", answer[answer.length - 2], answer[answer.length - 1]));
        out.println(line);
    }

    private byte[] read() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return frame;
    }

    private void close() throws IOException {
        if (socket != null)
            socket.close();
        socket = null;
    }
}
