/*
 * Stand-in Java Card development kit (stubs/): not a real kit. normalizer: writes the class files
 * of a stand-in CAP file into a jar beside it (file.cap gives file.jar). normalizer [options] file.cap
 */
package com.sun.javacard.normalizer;

import com.sun.javacard.standin.ClassFile;
import com.sun.javacard.standin.Pkg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Main {

    public static void main(String[] args) {
        try {
            if (args.length == 0 || !args[args.length - 1].endsWith(".cap"))
                throw new IllegalArgumentException("usage: normalizer [options] file.cap");
            String cap = args[args.length - 1];
            Pkg pkg = Pkg.readCAP(new File(cap));
            String jar = cap.substring(0, cap.length() - 4) + ".jar";
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
            for (ClassFile cf : pkg.classes) {
                out.putNextEntry(new ZipEntry(cf.name + ".class"));
                out.write(cf.bytes);
                out.closeEntry();
            }
            out.close();
            System.out.println("package " + pkg.name + " normalized into " + jar);
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
