/*
 * Stand-in Java Card development kit (stubs/): not a real kit. A converted package and its own
 * simple CAP (zip of tag/size/info components) and JCA (text) forms, shared by the stand-in
 * converter, capgen, capdump, verifier, scriptgen and card.
 */
package com.sun.javacard.standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Pkg {

    public static final String[] COMPONENTS = { null, "Header", "Directory", "Applet", "Import", null, "Class", "Method" };

    /** Dotted package name. */
    public String name;
    public byte[] aid;
    public int major;
    public int minor;
    /** Applets: {AID in colon form, fully qualified class name}. */
    public List<String[]> applets = new ArrayList<String[]>();
    /** Imported packages: {AID in colon form, "major.minor", dotted name}. */
    public List<String[]> imports = new ArrayList<String[]>();
    public List<ClassFile> classes = new ArrayList<ClassFile>();

    // ---------------------------------------------------------------- AIDs and hex

    /** "0xa0:0x0:0x1" or "a0 00 01" into bytes. */
    public static byte[] parseAID(String aid) {
        String[] parts = aid.trim().split("[:\\s]+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            bytes[i] = (byte) Integer.parseInt(parts[i].replaceFirst("^0[xX]", ""), 16);
        if (bytes.length < 5 || bytes.length > 16)
            throw new IllegalArgumentException("AID " + aid + " must be 5 to 16 bytes long");
        return bytes;
    }

    public static String formatAID(byte[] aid) {
        StringBuilder sb = new StringBuilder();
        for (byte b : aid)
            sb.append(sb.length() == 0 ? "" : ":").append("0x").append(Integer.toHexString(b & 0xFF));
        return sb.toString();
    }

    public static String hex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++)
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        return sb.toString();
    }

    // ---------------------------------------------------------------- components

    public Map<Integer, byte[]> components() throws IOException {
        Map<Integer, byte[]> comps = new LinkedHashMap<Integer, byte[]>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(0xDECAFFED);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(applets.isEmpty() ? 0 : 4);
        out.writeByte(minor);
        out.writeByte(major);
        out.writeByte(aid.length);
        out.write(aid);
        // The package name is written in writeUTF form with a two-byte length, where a Java Card
        // CAP Header component gives the name a one-byte length.
        out.writeUTF(name);
        comps.put(1, take(buf));
        comps.put(2, new byte[0]);
        if (!applets.isEmpty()) {
            out.writeByte(applets.size());
            for (String[] applet : applets) {
                byte[] appletAID = parseAID(applet[0]);
                out.writeByte(appletAID.length);
                out.write(appletAID);
                // Each applet entry ends in the applet's class name, where a Java Card Applet
                // component gives the offset of its install method instead.
                out.writeUTF(applet[1]);
            }
            comps.put(3, take(buf));
        }
        out.writeByte(imports.size());
        for (String[] imp : imports) {
            byte[] impAID = parseAID(imp[0]);
            String[] version = imp[1].split("\\.");
            out.writeByte(Integer.parseInt(version[1]));
            out.writeByte(Integer.parseInt(version[0]));
            out.writeByte(impAID.length);
            out.write(impAID);
            // Each import ends in the imported package's name, which a Java Card Import component
            // does not carry.
            out.writeUTF(imp[2]);
        }
        comps.put(4, take(buf));
        out.writeShort(classes.size());
        for (ClassFile cf : classes) {
            out.writeUTF(cf.name);
            out.writeUTF(cf.superName);
            out.writeShort(cf.access);
        }
        comps.put(6, take(buf));
        out.writeShort(classes.size());
        for (ClassFile cf : classes) {
            out.writeInt(cf.bytes.length);
            // The Method component here holds whole Java class files, not the Java Card bytecode
            // of a Java Card CAP file.
            out.write(cf.bytes);
        }
        comps.put(7, take(buf));
        // the directory gives the size of every component
        out.writeByte(comps.size() - 1);
        for (Map.Entry<Integer, byte[]> e : comps.entrySet()) {
            if (e.getKey() != 2) {
                out.writeByte(e.getKey());
                out.writeShort(e.getValue().length);
            }
        }
        comps.put(2, take(buf));
        for (Map.Entry<Integer, byte[]> e : comps.entrySet()) {
            if (e.getValue().length > 0xFFFF)
                throw new IOException(COMPONENTS[e.getKey()] + " component is too large");
        }
        return comps;
    }

    private static byte[] take(ByteArrayOutputStream buf) {
        byte[] bytes = buf.toByteArray();
        buf.reset();
        return bytes;
    }

    /** Rebuilds a package from its components; checks the directory against them. */
    public static Pkg fromComponents(Map<Integer, byte[]> comps) throws IOException {
        Pkg pkg = new Pkg();
        if (comps.get(1) == null)
            throw new IOException("Header component is missing");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(comps.get(1)));
        if (in.readInt() != 0xDECAFFED)
            throw new IOException("bad CAP magic");
        in.readUnsignedByte();
        in.readUnsignedByte();
        in.readUnsignedByte();
        pkg.minor = in.readUnsignedByte();
        pkg.major = in.readUnsignedByte();
        pkg.aid = new byte[in.readUnsignedByte()];
        in.readFully(pkg.aid);
        pkg.name = in.readUTF();
        if (comps.get(2) == null)
            throw new IOException("Directory component is missing");
        in = new DataInputStream(new ByteArrayInputStream(comps.get(2)));
        for (int i = in.readUnsignedByte(); i > 0; i--) {
            int tag = in.readUnsignedByte();
            int size = in.readUnsignedShort();
            if (comps.get(tag) == null || comps.get(tag).length != size)
                throw new IOException("Directory gives " + size + " bytes for component " + tag + ", which does not match");
        }
        if (comps.get(3) != null) {
            in = new DataInputStream(new ByteArrayInputStream(comps.get(3)));
            for (int i = in.readUnsignedByte(); i > 0; i--) {
                byte[] appletAID = new byte[in.readUnsignedByte()];
                in.readFully(appletAID);
                pkg.applets.add(new String[] { formatAID(appletAID), in.readUTF() });
            }
        }
        if (comps.get(4) != null) {
            in = new DataInputStream(new ByteArrayInputStream(comps.get(4)));
            for (int i = in.readUnsignedByte(); i > 0; i--) {
                int impMinor = in.readUnsignedByte();
                int impMajor = in.readUnsignedByte();
                byte[] impAID = new byte[in.readUnsignedByte()];
                in.readFully(impAID);
                pkg.imports.add(new String[] { formatAID(impAID), impMajor + "." + impMinor, in.readUTF() });
            }
        }
        if (comps.get(7) != null) {
            in = new DataInputStream(new ByteArrayInputStream(comps.get(7)));
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                pkg.classes.add(ClassFile.read(bytes));
            }
        }
        return pkg;
    }

    // ---------------------------------------------------------------- CAP file

    public String path() {
        return name.replace('.', '/');
    }

    public String lastSegment() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public void writeCAP(File cap) throws IOException {
        cap.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cap));
        for (Map.Entry<Integer, byte[]> e : components().entrySet()) {
            // the Header entry comes first
            zip.putNextEntry(new ZipEntry(path() + "/javacard/" + COMPONENTS[e.getKey()] + ".cap"));
            zip.write(e.getKey());
            zip.write(e.getValue().length >> 8);
            zip.write(e.getValue().length);
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.close();
    }

    /** The components of a CAP file, by tag, in the order of the file. */
    public static Map<Integer, byte[]> readComponents(File cap) throws IOException {
        Map<Integer, byte[]> comps = new LinkedHashMap<Integer, byte[]>();
        if (!cap.isFile())
            throw new IOException(cap + " not found");
        ZipFile zip = new ZipFile(cap);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (!entry.getName().endsWith(".cap"))
                    continue;
                DataInputStream in = new DataInputStream(zip.getInputStream(entry));
                int tag = in.readUnsignedByte();
                byte[] info = new byte[in.readUnsignedShort()];
                in.readFully(info);
                comps.put(tag, info);
            }
        } finally {
            zip.close();
        }
        return comps;
    }

    public static Pkg readCAP(File cap) throws IOException {
        return fromComponents(readComponents(cap));
    }

    // ---------------------------------------------------------------- JCA file

    public void writeJCA(File jca) throws IOException {
        PrintWriter pw = new PrintWriter(jca);
        pw.println("// Java Card assembly of package " + name);
        pw.println(".package " + name + " {");
        pw.println("\t.aid " + formatAID(aid) + ";");
        pw.println("\t.version " + major + "." + minor + ";");
        for (String[] imp : imports)
            pw.println("\t.import " + imp[0] + " " + imp[1] + " " + imp[2] + ";");
        for (String[] applet : applets)
            pw.println("\t.applet " + applet[0] + " " + applet[1] + ";");
        for (ClassFile cf : classes) {
            pw.println("\t.class " + cf.name + " {");
            for (int i = 0; i < cf.bytes.length; i += 32)
                pw.println("\t\t" + hex(cf.bytes, i, Math.min(32, cf.bytes.length - i)));
            pw.println("\t}");
        }
        pw.println("}");
        pw.close();
    }

    public static Pkg readJCA(File jca) throws IOException {
        Pkg pkg = new Pkg();
        BufferedReader reader = new BufferedReader(new FileReader(jca));
        ByteArrayOutputStream classBytes = null;
        int lineNumber = 0;
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNumber++;
                line = line.replaceAll("//.*", "").trim();
                String[] words = line.replace(";", "").split("\\s+");
                if (line.isEmpty())
                    continue;
                if (classBytes != null) {
                    if (line.equals("}")) {
                        pkg.classes.add(ClassFile.read(classBytes.toByteArray()));
                        classBytes = null;
                    } else {
                        for (int i = 0; i + 1 < line.length(); i += 2)
                            classBytes.write(Integer.parseInt(line.substring(i, i + 2), 16));
                    }
                } else if (words[0].equals(".package")) {
                    pkg.name = words[1];
                } else if (words[0].equals(".aid")) {
                    pkg.aid = parseAID(words[1]);
                } else if (words[0].equals(".version")) {
                    pkg.major = Integer.parseInt(words[1].split("\\.")[0]);
                    pkg.minor = Integer.parseInt(words[1].split("\\.")[1]);
                } else if (words[0].equals(".import")) {
                    // Each import is a single .import line here, where a Java Card JCA file lists
                    // imports inside one .imports block.
                    pkg.imports.add(Arrays.copyOfRange(words, 1, 4));
                } else if (words[0].equals(".applet")) {
                    pkg.applets.add(Arrays.copyOfRange(words, 1, 3));
                } else if (words[0].equals(".class")) {
                    classBytes = new ByteArrayOutputStream();
                } else if (!line.equals("}")) {
                    throw new IOException(jca.getName() + ":" + lineNumber + ": unknown directive " + words[0]);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException(jca.getName() + ":" + lineNumber + ": " + e.getMessage());
        } finally {
            reader.close();
        }
        if (pkg.name == null || pkg.aid == null)
            throw new IOException(jca.getName() + ": .package and .aid are required");
        return pkg;
    }
}
