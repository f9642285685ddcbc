/*
 * Stand-in Java Card development kit (stubs/): not a real kit. installer: "list" prints the
 * applets of a stand-in CAP file (into -o when given). installer [-o output] list file.cap
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.standin.Pkg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Main {

    public static void main(String[] args) {
        try {
            PrintStream out = System.out;
            List<String> words = new ArrayList<String>();
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o"))
                    out = new PrintStream(new FileOutputStream(args[++i]));
                else if (!args[i].startsWith("-"))
                    words.add(args[i]);
            }
            if (words.size() != 2 || !words.get(0).equals("list"))
                throw new IllegalArgumentException("usage: installer [-o output] list file.cap");
            for (String[] applet : Pkg.readCAP(new File(words.get(1))).applets)
                out.println(applet[1] + " " + applet[0]);
            out.close();
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
