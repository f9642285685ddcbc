/*
 * Stand-in Java Card development kit (stubs/): not a real kit. Prints a stand-in export file as
 * text: exp2text file.exp
 */
package com.sun.javacard.converter;

import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.standin.Pkg;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

/**
 * Prints the export file in the last argument, other arguments ignored: a package line, then each
 * class and its members.
 */
public class Exp2Text {

    public static void main(String[] args) {
        try {
            EfExportFile exp = new EfExportFile();
            DataInputStream in = new DataInputStream(new FileInputStream(args[args.length - 1]));
            exp.parse(in);
            in.close();
            exp.resolve();
            System.out.println("package " + exp.getPackageName() + " " + Pkg.formatAID(exp.getAID()) + " "
                    + exp.getMajor() + "." + exp.getMinor());
            for (Map.Entry<String, List<String>> c : exp.getClasses().entrySet()) {
                System.out.println("  class " + c.getKey() + " extends " + exp.getSuperClass(c.getKey()));
                for (String m : c.getValue())
                    System.out.println("    " + m);
            }
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
