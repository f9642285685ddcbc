/*
 * Stand-in Java Card development kit (stubs/): not a real kit. verifyrev: checks that a new
 * export file keeps every class and method of an older one. verifyrev old.exp new.exp
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.exportfile.EfExportFile;

import java.util.List;
import java.util.Map;

public class VerifyRev {

    public static void main(String[] args) {
        int errors = 0;
        try {
            if (args.length < 2)
                throw new IllegalArgumentException("usage: verifyrev old.exp new.exp");
            EfExportFile old = VerifyExp.read(args[args.length - 2]);
            EfExportFile now = VerifyExp.read(args[args.length - 1]);
            for (Map.Entry<String, List<String>> c : old.getClasses().entrySet()) {
                List<String> methods = now.getClasses().get(c.getKey());
                for (String m : c.getValue()) {
                    if (methods == null || !methods.contains(m)) {
                        System.err.println("error: " + c.getKey() + "." + m + " is missing from the new export file");
                        errors++;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            errors++;
        }
        System.out.println("Verification completed with 0 warnings and " + errors + " errors.");
        if (errors > 0)
            System.exit(1);
    }
}
