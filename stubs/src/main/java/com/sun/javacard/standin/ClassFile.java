/*
 * Stand-in Java Card development kit (stubs/): not a real kit. Reads the parts of a Java class
 * file that the stand-in converter needs: names, access flags, methods and referenced classes.
 */
package com.sun.javacard.standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ClassFile {

    public static final int ACC_PUBLIC = 0x0001;
    public static final int ACC_PROTECTED = 0x0004;
    public static final int ACC_ANNOTATION = 0x2000;

    public String name;
    public String superName;
    public int access;
    /** Public and protected methods: {access, name, descriptor}. */
    public List<String[]> methods = new ArrayList<String[]>();
    /** Every class named in the constant pool, in internal form. */
    public TreeSet<String> referencedClasses = new TreeSet<String>();
    public byte[] bytes;

    public static ClassFile read(byte[] bytes) throws IOException {
        ClassFile cf = new ClassFile();
        cf.bytes = bytes;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE)
            throw new IOException("not a class file");
        // The class file version is read past without a check, unlike the Java Card converter,
        // which refuses class files of versions it does not support.
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        String[] utf = new String[count];
        int[] classIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
            case 1: utf[i] = in.readUTF(); break;
            case 7: classIndex[i] = in.readUnsignedShort(); break;
            case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
            case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
            case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.readInt(); break;
            case 5: case 6: in.readLong(); i++; break;
            default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        for (int i = 1; i < count; i++) {
            if (classIndex[i] != 0) {
                String n = utf[classIndex[i]];
                // array classes name their element type
                if (n.startsWith("[")) {
                    int l = n.indexOf('L');
                    if (l < 0)
                        continue;
                    n = n.substring(l + 1, n.length() - 1);
                }
                cf.referencedClasses.add(n);
            }
        }
        cf.access = in.readUnsignedShort();
        cf.name = utf[classIndex[in.readUnsignedShort()]];
        int superIndex = in.readUnsignedShort();
        cf.superName = superIndex == 0 ? "" : utf[classIndex[superIndex]];
        int interfaces = in.readUnsignedShort();
        for (int i = 0; i < interfaces; i++)
            in.readUnsignedShort();
        skipMembers(in, null, utf);
        skipMembers(in, cf.methods, utf);
        return cf;
    }

    private static void skipMembers(DataInputStream in, List<String[]> methods, String[] utf) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int acc = in.readUnsignedShort();
            String name = utf[in.readUnsignedShort()];
            String desc = utf[in.readUnsignedShort()];
            if (methods != null && (acc & (ACC_PUBLIC | ACC_PROTECTED)) != 0)
                methods.add(new String[] { "" + acc, name, desc });
            int attributes = in.readUnsignedShort();
            for (int j = 0; j < attributes; j++) {
                in.readUnsignedShort();
                in.skipBytes(in.readInt());
            }
        }
    }

    public String packageName() {
        return name.lastIndexOf('/') < 0 ? "" : name.substring(0, name.lastIndexOf('/'));
    }
}
