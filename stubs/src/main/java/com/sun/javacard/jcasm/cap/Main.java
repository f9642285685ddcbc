/*
 * Stand-in Java Card development kit (stubs/): not a real kit. capgen: assembles a stand-in JCA
 * file back into a CAP file. capgen [-nobanner] -o output.cap input.jca
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.standin.Pkg;

import java.io.File;

public class Main {

    public static void main(String[] args) {
        String output = null;
        String input = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o"))
                output = args[++i];
            else if (!args[i].startsWith("-"))
                input = args[i];
        }
        try {
            if (input == null)
                throw new IllegalArgumentException("usage: capgen [-o output.cap] input.jca");
            if (output == null)
                output = input.replaceFirst("\\.jca$", "") + ".cap";
            Pkg.readJCA(new File(input)).writeCAP(new File(output));
            System.out.println("CAP file " + output + " generated.");
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
