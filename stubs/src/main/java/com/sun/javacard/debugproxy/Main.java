/*
 * Stand-in Java Card development kit (stubs/): not a real kit. debugproxy: relays a debugger
 * connection on a loopback port to the card's debug port. debugproxy -l listenPort -p cardPort
 */
package com.sun.javacard.debugproxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts a single debugger connection on the loopback listen port, opens the card port, then
 * copies raw bytes both ways on two threads; main returns at once.
 */
public class Main {

    public static void main(String[] args) {
        int listen = -1;
        int card = -1;
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (args[i].equals("-l"))
                    listen = Integer.parseInt(args[i + 1]);
                if (args[i].equals("-p"))
                    card = Integer.parseInt(args[i + 1]);
            }
            if (listen < 0 || card < 0)
                throw new IllegalArgumentException("usage: debugproxy -l listenPort -p cardPort");
            ServerSocket server = new ServerSocket(listen, 1, InetAddress.getLoopbackAddress());
            Socket debugger = server.accept();
            Socket target = new Socket(InetAddress.getLoopbackAddress(), card);
            relay(target.getInputStream(), debugger.getOutputStream());
            relay(debugger.getInputStream(), target.getOutputStream());
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void relay(final InputStream in, final OutputStream out) {
        new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (Exception e) {
                System.err.println("connection closed: " + e.getMessage());
            }
        }).start();
    }
}
