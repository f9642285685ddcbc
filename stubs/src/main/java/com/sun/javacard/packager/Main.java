/*
 * Stand-in Java Card development kit (stubs/): not a real kit. packager: "validate file" checks
 * that a stand-in CAP file can be read. packager validate file.cap
 */
package com.sun.javacard.packager;

import com.sun.javacard.standin.Pkg;

import java.io.File;

public class Main {

    public static void main(String[] args) {
        try {
            if (args.length != 2 || !args[0].equals("validate"))
                throw new IllegalArgumentException("usage: packager validate file.cap");
            Pkg pkg = Pkg.readCAP(new File(args[1]));
            System.out.println("package " + pkg.name + " is valid");
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
