/*
 * Stand-in Java Card development kit (stubs/): not a real kit. The converter: turns the class
 * files of one package into the stand-in CAP, export (.exp) and JCA files.
 *
 * converter [options] packageName packageAID majorVersion.minorVersion
 * options: -classdir dir, -d outputDir, -exportpath "dir:dir:", -applet AID class, -out CAP EXP JCA,
 * the flags -debug -exportmap -i -mask -nobanner -noverify -nowarn -verbose -sign, and the signing
 * values -keystore -storepass -alias -passkey (accepted, not used).
 */
package com.sun.javacard.converter;

import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.standin.ClassFile;
import com.sun.javacard.standin.Pkg;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class ConverterHarness {

    public static void main(String[] args) {
        try {
            convert(args);
            // This stub counts neither errors nor warnings and prints zero for both on success,
            // unlike the kit's converter, which reports the real counts; any failure exits with 1
            // before this line.
            System.out.println("conversion completed with 0 errors and 0 warnings.");
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    static void convert(String[] args) throws Exception {
        String classdir = ".";
        String outputDir = ".";
        String exportpath = "";
        boolean banner = true;
        Pkg pkg = new Pkg();
        Set<String> out = new LinkedHashSet<String>();
        List<String> positional = new ArrayList<String>();
        List<String> withValue = Arrays.asList("-keystore", "-storepass", "-alias", "-passkey");
        // Unknown dash options, among them -i, -verbose, -noverify and -exportmap, are skipped
        // without effect here, while in the kit's converter they change the checks or the output.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-classdir")) {
                classdir = args[++i];
            } else if (a.equals("-d")) {
                outputDir = args[++i];
            } else if (a.equals("-exportpath")) {
                exportpath = args[++i];
            } else if (a.equals("-applet")) {
                pkg.applets.add(new String[] { args[i + 1], args[i + 2] });
                i += 2;
            } else if (a.equals("-out")) {
                while (i + 1 < args.length && Arrays.asList("CAP", "EXP", "JCA").contains(args[i + 1]))
                    out.add(args[++i]);
            } else if (withValue.contains(a)) {
                i++;
            } else if (a.equals("-nobanner")) {
                banner = false;
            } else if (!a.startsWith("-")) {
                positional.add(a);
            }
        }
        if (banner)
            System.out.println("Java Card " + ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle")
                    .getString("converter.version") + " Class File Converter (stand-in)");
        if (positional.size() != 3)
            throw new IllegalArgumentException("usage: converter [options] packageName packageAID majorVersion.minorVersion");
        pkg.name = positional.get(0);
        pkg.aid = Pkg.parseAID(positional.get(1));
        String[] version = positional.get(2).split("\\.");
        pkg.major = Integer.parseInt(version[0]);
        pkg.minor = Integer.parseInt(version[1]);
        // Without -out this stub writes only the CAP file; the kit's converter then writes both
        // the CAP file and the export file.
        if (out.isEmpty())
            out.add("CAP");

        File[] classFiles = new File(classdir, pkg.path()).listFiles((dir, name) -> name.endsWith(".class"));
        if (classFiles == null || classFiles.length == 0)
            throw new IllegalArgumentException("no class files of package " + pkg.name + " in " + classdir);
        Arrays.sort(classFiles);
        Map<String, ClassFile> byName = new HashMap<String, ClassFile>();
        for (File f : classFiles) {
            ClassFile cf = ClassFile.read(Files.readAllBytes(f.toPath()));
            // annotation types, such as java.lang.Override, are for the compiler and stay off the card
            if ((cf.access & ClassFile.ACC_ANNOTATION) != 0)
                continue;
            pkg.classes.add(cf);
            byName.put(cf.name, cf);
        }

        // every class used from another package must be exported by that package
        Map<String, EfExportFile> imported = new HashMap<String, EfExportFile>();
        for (ClassFile cf : pkg.classes) {
            for (String ref : cf.referencedClasses) {
                String refPackage = ref.lastIndexOf('/') < 0 ? "" : ref.substring(0, ref.lastIndexOf('/'));
                if (refPackage.equals(pkg.path()))
                    continue;
                EfExportFile exp = imported.get(refPackage);
                if (exp == null) {
                    exp = findExportFile(exportpath, refPackage);
                    imported.put(refPackage, exp);
                    pkg.imports.add(new String[] { Pkg.formatAID(exp.getAID()), exp.getMajor() + "." + exp.getMinor(),
                            refPackage.replace('/', '.') });
                }
                if (!exp.getClasses().containsKey(ref))
                    throw new IllegalArgumentException("class " + ref.replace('/', '.') + " used by " + cf.name.replace('/', '.')
                            + " is not exported by package " + refPackage.replace('/', '.'));
            }
        }

        for (String[] applet : pkg.applets) {
            Pkg.parseAID(applet[0]);
            ClassFile cf = byName.get(applet[1].replace('.', '/'));
            if (cf == null)
                throw new IllegalArgumentException("applet class " + applet[1] + " is not in package " + pkg.name);
            while (byName.containsKey(cf.superName))
                cf = byName.get(cf.superName);
            if (!isApplet(cf.superName, imported))
                throw new IllegalArgumentException("class " + applet[1] + " is not a subclass of javacard.framework.Applet");
        }

        File javacardDir = new File(outputDir, pkg.path() + "/javacard");
        javacardDir.mkdirs();
        if (out.contains("CAP"))
            pkg.writeCAP(new File(javacardDir, pkg.lastSegment() + ".cap"));
        if (out.contains("EXP"))
            EfExportFile.write(pkg, new File(javacardDir, pkg.lastSegment() + ".exp"));
        if (out.contains("JCA"))
            pkg.writeJCA(new File(javacardDir, pkg.lastSegment() + ".jca"));
    }

    /** Follows the superclasses through the export files of the imported packages. */
    private static boolean isApplet(String superName, Map<String, EfExportFile> imported) {
        while (superName != null && !superName.isEmpty()) {
            if (superName.equals("javacard/framework/Applet"))
                return true;
            EfExportFile exp = imported.get(superName.substring(0, Math.max(0, superName.lastIndexOf('/'))));
            superName = exp == null ? null : exp.getSuperClass(superName);
        }
        return false;
    }

    private static EfExportFile findExportFile(String exportpath, String packagePath) throws Exception {
        String last = packagePath.substring(packagePath.lastIndexOf('/') + 1);
        for (String entry : exportpath.split(File.pathSeparator)) {
            File exp = new File(entry, packagePath + "/javacard/" + last + ".exp");
            if (!entry.isEmpty() && exp.isFile()) {
                EfExportFile export = new EfExportFile();
                DataInputStream in = new DataInputStream(new FileInputStream(exp));
                try {
                    export.parse(in);
                    export.resolve();
                } finally {
                    in.close();
                }
                return export;
            }
        }
        throw new IllegalArgumentException("export file " + last + ".exp of package " + packagePath.replace('/', '.')
                + " not found in the export path");
    }
}
