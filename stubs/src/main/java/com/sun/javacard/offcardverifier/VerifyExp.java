/*
 * Stand-in Java Card development kit (stubs/): not a real kit. verifyexp: checks a stand-in
 * export file. verifyexp [options] file.exp
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.exportfile.EfExportFile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class VerifyExp {

    static EfExportFile read(String file) throws IOException {
        EfExportFile exp = new EfExportFile();
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            exp.parse(in);
            // Only the magic number and each class's package are checked here, unlike the Java
            // Card verifyexp, which checks the whole file against the export file format.
            exp.resolve();
        } catch (IOException e) {
            throw new IOException(file + ": " + e.getMessage());
        } finally {
            in.close();
        }
        return exp;
    }

    public static void main(String[] args) {
        try {
            if (args.length == 0 || !args[args.length - 1].endsWith(".exp"))
                throw new IllegalArgumentException("usage: verifyexp [options] file.exp");
            System.out.println("Verifying export file " + args[args.length - 1]);
            EfExportFile exp = read(args[args.length - 1]);
            System.out.println("package " + exp.getPackageName() + ": " + exp.getClasses().size() + " exported classes");
            System.out.println("Verification completed with 0 warnings and 0 errors.");
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.out.println("Verification completed with 0 warnings and 1 errors.");
            System.exit(1);
        }
    }
}
