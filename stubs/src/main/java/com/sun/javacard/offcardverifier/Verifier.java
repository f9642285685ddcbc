/*
 * Stand-in Java Card development kit (stubs/): not a real kit. verifycap: checks a stand-in CAP
 * file (its directory, its applets) against the export files of the packages it imports.
 * verifycap [options] file.exp... file.cap
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.standin.ClassFile;
import com.sun.javacard.standin.Pkg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Verifier {

    public static void main(String[] args) {
        List<String> files = new ArrayList<String>();
        for (String a : args) {
            if (!a.startsWith("-"))
                files.add(a);
        }
        List<String> errors = new ArrayList<String>();
        try {
            if (files.isEmpty() || !files.get(files.size() - 1).endsWith(".cap"))
                throw new IllegalArgumentException("usage: verifycap [options] file.exp... file.cap");
            String cap = files.remove(files.size() - 1);
            System.out.println("Verifying CAP file " + cap);
            List<EfExportFile> exports = new ArrayList<EfExportFile>();
            for (String f : files)
                exports.add(VerifyExp.read(f));
            Pkg pkg;
            try {
                pkg = Pkg.readCAP(new File(cap));
            } catch (Exception e) {
                errors.add(e.getMessage());
                pkg = null;
            }
            // Only the imports and the applet classes are checked here; the Java Card off-card
            // verifier also verifies the CAP file's components and bytecode.
            if (pkg != null) {
                for (String[] imp : pkg.imports) {
                    EfExportFile found = null;
                    for (EfExportFile exp : exports) {
                        if (Arrays.equals(exp.getAID(), Pkg.parseAID(imp[0])))
                            found = exp;
                    }
                    String[] version = imp[1].split("\\.");
                    if (found == null)
                        errors.add("no export file given for imported package " + imp[2] + " (" + imp[0] + ")");
                    else if (found.getMajor() != Integer.parseInt(version[0]) || found.getMinor() < Integer.parseInt(version[1]))
                        errors.add("imported package " + imp[2] + " " + imp[1] + " is not compatible with its export file version "
                                + found.getMajor() + "." + found.getMinor());
                }
                for (String[] applet : pkg.applets) {
                    boolean present = false;
                    for (ClassFile cf : pkg.classes)
                        present |= cf.name.equals(applet[1].replace('.', '/'));
                    if (!present)
                        errors.add("applet class " + applet[1] + " is not in the CAP file");
                }
            }
        } catch (Exception e) {
            errors.add(e.getMessage());
        }
        for (String error : errors)
            System.err.println("error: " + error);
        // The warning count is fixed at 0 in this stub, whereas the Java Card verifier reports the
        // warnings it finds.
        System.out.println("Verification completed with 0 warnings and " + errors.size() + " errors.");
        if (!errors.isEmpty())
            System.exit(1);
    }
}
