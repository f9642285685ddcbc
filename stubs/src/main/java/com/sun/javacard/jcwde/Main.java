/*
 * Stand-in Java Card development kit (stubs/): not a real kit. The Java Card workstation
 * development environment stand-in: runs the applets of its configuration file (first line the
 * installer, then one "class AID" line per applet) on jcardsim; an applet instance is installed
 * when the installer's create-applet command names its AID, and every other APDU goes to the
 * selected applet. jcwde [-p port] [-nobanner] [-verbose] [-t0] config-file
 */
package com.sun.javacard.jcwde;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.utils.AIDUtil;
import com.sun.javacard.standin.Card;
import com.sun.javacard.standin.Pkg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javacard.framework.Applet;

public class Main extends Card {

    private Simulator simulator = new Simulator();
    /** Applet classes of the configuration by AID in colon form. */
    private Map<String, String> configuration = new LinkedHashMap<String, String>();

    public static void main(String[] args) {
        Main card = new Main();
        try {
            if (args.length == 0 || args[args.length - 1].startsWith("-"))
                throw new IllegalArgumentException("usage: jcwde [options] config-file");
            BufferedReader reader = new BufferedReader(new FileReader(args[args.length - 1]));
            reader.readLine();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2)
                    card.configuration.put(Pkg.formatAID(Pkg.parseAID(words[1])), words[0]);
                else if (!line.trim().isEmpty())
                    throw new IllegalArgumentException("bad configuration line: " + line);
            }
            reader.close();
            System.out.println("applets: " + card.configuration.values());
            card.serve("jcwde", port(args));
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    protected byte[] load(Pkg pkg) {
        // the applet classes come from the configuration and the classpath
        System.out.println("package " + pkg.name + " accepted");
        return sw(0x9000);
    }

    @SuppressWarnings("unchecked")
    protected byte[] create(byte[] appletAID) {
        String className = configuration.get(Pkg.formatAID(appletAID));
        if (className == null)
            return sw(0x6A82);
        try {
            simulator.installApplet(AIDUtil.create(appletAID), (Class<? extends Applet>) Class.forName(className));
            System.out.println("applet " + className + " created");
            return sw(0x9000);
        } catch (Throwable e) {
            System.out.println("applet " + className + " not created: " + e);
            return sw(0x6F00);
        }
    }

    protected byte[] select(byte[] apdu, byte[] aid) {
        return simulator.transmitCommand(apdu);
    }

    protected byte[] process(byte[] apdu) {
        return simulator.transmitCommand(apdu);
    }
}
