/*
 * Stand-in Java Card development kit (stubs/): not a real kit. capdump: prints the components of
 * a stand-in CAP file. capdump file.cap
 */
package com.sun.javacard.capdump;

import com.sun.javacard.standin.ClassFile;
import com.sun.javacard.standin.Pkg;

import java.io.File;
import java.util.Map;

public class CapDump {

    public static void main(String[] args) {
        try {
            if (args.length == 0)
                throw new IllegalArgumentException("usage: capdump file.cap");
            File cap = new File(args[args.length - 1]);
            Map<Integer, byte[]> comps = Pkg.readComponents(cap);
            Pkg pkg = Pkg.fromComponents(comps);
            // Each component is shown only as a byte count and at most its first 24 bytes, where
            // the kit's capdump prints every component's fields in full.
            for (Map.Entry<Integer, byte[]> e : comps.entrySet()) {
                System.out.println(Pkg.COMPONENTS[e.getKey()] + " component (tag " + e.getKey() + ", "
                        + e.getValue().length + " bytes): " + Pkg.hex(e.getValue(), 0, Math.min(24, e.getValue().length))
                        + (e.getValue().length > 24 ? "..." : ""));
            }
            System.out.println("package " + pkg.name + " AID " + Pkg.formatAID(pkg.aid) + " version " + pkg.major + "." + pkg.minor);
            for (String[] imp : pkg.imports)
                System.out.println("  import " + imp[2] + " AID " + imp[0] + " version " + imp[1]);
            for (String[] applet : pkg.applets)
                System.out.println("  applet " + applet[1] + " AID " + applet[0]);
            for (ClassFile cf : pkg.classes)
                System.out.println("  class " + cf.name + " extends " + cf.superName + " (" + cf.bytes.length + " bytes)");
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
