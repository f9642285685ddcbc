/*
 * Stand-in Java Card development kit (stubs/): not a real kit. scriptgen: writes the APDU script
 * lines that download a stand-in CAP file to the card's installer, component by component.
 * scriptgen [-nobanner] -o output.script file.cap
 */
package com.sun.javacard.scriptgen;

import com.sun.javacard.standin.Pkg;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Writes a begin line, then per CAP component a start line, its bytes in download lines of at most
 * CHUNK bytes each, and an end line, then a closing line; options other than -o are ignored.
 */
public class Main {

    /** Data bytes in one download APDU. */
    static final int CHUNK = 32;

    public static void main(String[] args) {
        String output = null;
        String cap = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o"))
                output = args[++i];
            else if (!args[i].startsWith("-"))
                cap = args[i];
        }
        try {
            if (cap == null || output == null)
                throw new IllegalArgumentException("usage: scriptgen -o output.script file.cap");
            Map<Integer, byte[]> comps = Pkg.readComponents(new File(cap));
            Pkg pkg = Pkg.fromComponents(comps);
            PrintWriter pw = new PrintWriter(output);
            pw.println("// CAP download of package " + pkg.name);
            pw.println("0x80 0xB0 0x00 0x00 0x00 0x7F;");
            for (Map.Entry<Integer, byte[]> e : comps.entrySet()) {
                String tag = "0x" + String.format("%02X", e.getKey());
                byte[] info = e.getValue();
                pw.println("// " + Pkg.COMPONENTS[e.getKey()] + " component");
                pw.println("0x80 0xB2 " + tag + " 0x00 0x00 0x7F;");
                for (int offset = 0; offset < info.length; offset += CHUNK) {
                    int length = Math.min(CHUNK, info.length - offset);
                    StringBuilder apdu = new StringBuilder("0x80 0xB4 " + tag + " 0x00 " + String.format("0x%02X", length));
                    for (int i = offset; i < offset + length; i++)
                        apdu.append(String.format(" 0x%02X", info[i] & 0xFF));
                    pw.println(apdu + " 0x7F;");
                }
                pw.println("0x80 0xBC " + tag + " 0x00 0x00 0x7F;");
            }
            pw.println("0x80 0xBA 0x00 0x00 0x00 0x7F;");
            pw.close();
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
