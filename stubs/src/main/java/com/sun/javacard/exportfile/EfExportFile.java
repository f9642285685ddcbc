/*
 * Stand-in Java Card development kit (stubs/): not a real kit. Reads and writes the stand-in
 * export (.exp) files: the public classes and methods of a converted package with its AID and
 * version.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.standin.ClassFile;
import com.sun.javacard.standin.Pkg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EfExportFile {

    public static final int MAGIC = 0x00FACADE;

    private String packageName;
    private byte[] aid;
    private int major;
    private int minor;
    /** Public classes ('/' names) and their public or protected methods ("name descriptor"). */
    private Map<String, List<String>> classes = new LinkedHashMap<String, List<String>>();
    private Map<String, String> superClasses = new LinkedHashMap<String, String>();

    public void parse(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC)
            throw new IOException("not an export file");
        in.readUnsignedByte();
        in.readUnsignedByte();
        classes.clear();
        superClasses.clear();
        // Names are read inline as modified-UTF strings with DataInputStream.readUTF, whereas
        // export files of the Java Card specification keep names in a constant pool and refer to
        // them by index.
        packageName = in.readUTF();
        aid = new byte[in.readUnsignedByte()];
        in.readFully(aid);
        minor = in.readUnsignedByte();
        major = in.readUnsignedByte();
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            String name = in.readUTF();
            in.readUnsignedShort();
            superClasses.put(name, in.readUTF());
            List<String> methods = new ArrayList<String>();
            for (int j = in.readUnsignedShort(); j > 0; j--) {
                in.readUnsignedShort();
                methods.add(in.readUTF() + " " + in.readUTF());
            }
            classes.put(name, methods);
        }
    }

    /**
     * Checks that every class of the file belongs to its package.
     */
    public void resolve() throws IOException {
        if (packageName == null)
            throw new IOException("no export file was parsed");
        for (String name : classes.keySet()) {
            if (name.lastIndexOf('/') < 0 || !name.substring(0, name.lastIndexOf('/')).equals(packageName))
                throw new IOException("class " + name + " is not in package " + packageName);
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public byte[] getAID() {
        return aid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public Map<String, List<String>> getClasses() {
        return classes;
    }

    public String getSuperClass(String name) {
        return superClasses.get(name);
    }

    /** Writes the export file of a converted package: its public classes. */
    public static void write(Pkg pkg, File exp) throws IOException {
        exp.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(exp));
        out.writeInt(MAGIC);
        out.writeByte(1);
        out.writeByte(2);
        out.writeUTF(pkg.path());
        out.writeByte(pkg.aid.length);
        out.write(pkg.aid);
        out.writeByte(pkg.minor);
        out.writeByte(pkg.major);
        List<ClassFile> publicClasses = new ArrayList<ClassFile>();
        for (ClassFile cf : pkg.classes) {
            if ((cf.access & ClassFile.ACC_PUBLIC) != 0)
                publicClasses.add(cf);
        }
        out.writeShort(publicClasses.size());
        for (ClassFile cf : publicClasses) {
            out.writeUTF(cf.name);
            out.writeShort(cf.access);
            out.writeUTF(cf.superName);
            out.writeShort(cf.methods.size());
            for (String[] m : cf.methods) {
                out.writeShort(Integer.parseInt(m[0]));
                out.writeUTF(m[1]);
                out.writeUTF(m[2]);
            }
        }
        out.close();
    }
}
