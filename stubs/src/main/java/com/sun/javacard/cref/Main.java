/*
 * Stand-in Java Card development kit (stubs/): not a real kit, and no device. The C reference
 * card simulator stand-in (started by bin/cref): it keeps the packages downloaded to its installer
 * and the applet instances created from them, in the image file of -o, read back with -i. It runs
 * no applet code. cref [-p port] [-i image] [-o image] [other cref flags, ignored]
 */
package com.sun.javacard.cref;

import com.sun.javacard.standin.Card;
import com.sun.javacard.standin.Pkg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Main extends Card {

    /** Loaded packages: {name, AID, version}, and their applets: {AID, class}. */
    private List<String[]> packages = new ArrayList<String[]>();
    private List<String[]> applets = new ArrayList<String[]>();
    private List<String> instances = new ArrayList<String>();
    private String selected;
    private File outputImage;

    public static void main(String[] args) {
        Main card = new Main();
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (args[i].equals("-i"))
                    card.readImage(new File(args[i + 1]));
                if (args[i].equals("-o"))
                    card.outputImage = new File(args[i + 1]);
            }
            card.serve("cref", port(args));
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private void readImage(File image) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(image));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] words = line.trim().split(" ");
            if (words[0].equals("package"))
                packages.add(new String[] { words[1], words[2], words[3] });
            else if (words[0].equals("applet"))
                applets.add(new String[] { words[1], words[2] });
            else if (words[0].equals("instance"))
                instances.add(words[1]);
            else if (!words[0].isEmpty())
                throw new IOException(image + " is not a card image");
        }
        reader.close();
        System.out.println("image " + image + " read: " + packages.size() + " packages, " + instances.size() + " applet instances");
    }

    private void writeImage() {
        if (outputImage == null)
            return;
        try {
            PrintWriter pw = new PrintWriter(outputImage);
            for (String[] p : packages)
                pw.println("package " + p[0] + " " + p[1] + " " + p[2]);
            for (String[] a : applets)
                pw.println("applet " + a[0] + " " + a[1]);
            for (String instance : instances)
                pw.println("instance " + instance);
            pw.close();
        } catch (IOException e) {
            System.err.println("error: image " + outputImage + " not written: " + e.getMessage());
        }
    }

    protected byte[] load(Pkg pkg) {
        for (String[] p : packages) {
            if (p[1].equals(Pkg.formatAID(pkg.aid)))
                return sw(0x6A89);
        }
        packages.add(new String[] { pkg.name, Pkg.formatAID(pkg.aid), pkg.major + "." + pkg.minor });
        applets.addAll(pkg.applets);
        writeImage();
        System.out.println("package " + pkg.name + " loaded with " + pkg.applets.size() + " applets");
        return sw(0x9000);
    }

    protected byte[] create(byte[] appletAID) {
        String aid = Pkg.formatAID(appletAID);
        if (instances.contains(aid))
            return sw(0x6A89);
        for (String[] applet : applets) {
            if (applet[0].equals(aid)) {
                instances.add(aid);
                writeImage();
                System.out.println("applet " + applet[1] + " created");
                return sw(0x9000);
            }
        }
        return sw(0x6A82);
    }

    protected byte[] select(byte[] apdu, byte[] aid) {
        selected = instances.contains(Pkg.formatAID(aid)) ? Pkg.formatAID(aid) : null;
        return sw(selected == null ? 0x6A82 : 0x9000);
    }

    protected byte[] process(byte[] apdu) {
        // no applet code runs on this stand-in
        return sw(selected == null ? 0x6986 : 0x6D00);
    }
}
