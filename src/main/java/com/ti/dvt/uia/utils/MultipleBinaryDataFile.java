/*
 * Stores the description of a data set held in several binary files as an XMLEncoder root file,
 * and reads it back. saveTo copies into the target folder each data file that lies outside it,
 * renames any copy that would clash, rewrites every filename relative to the folder and then
 * encodes the MetaDataFile. loadFrom hands the bytes to XMLDecoder only after readRootFile has
 * parsed them and matched every element and attribute against ROOT_FILE_FORMS, so the decoder
 * reads the same byte array that was checked.
 */
package com.ti.dvt.uia.utils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Data held in several binary files, described by a root file <name>.xml (java.beans.XMLEncoder)
 * that lies beside the data files and names each of them relative to its own folder.
 */
public class MultipleBinaryDataFile {
    /**
     * A bean for one data file: XMLEncoder writes, and XMLDecoder calls, its public no-argument
     * constructor and get/set pairs, which match the property forms listed in ROOT_FILE_FORMS.
     */
    public static class BinaryDataFile {
        private String filename;
        private long address;
        private long length;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public long getAddress() {
            return address;
        }

        public void setAddress(long address) {
            this.address = address;
        }

        public long getLength() {
            return length;
        }

        public void setLength(long length) {
            this.length = length;
        }
    }

    /**
     * saveTo uses name as the base name of the root file; getDataFiles returns the list itself,
     * whose filenames saveTo rewrites in place.
     */
    public static class MetaDataFile {
        private String name;
        private ArrayList<BinaryDataFile> dataFiles = new ArrayList<BinaryDataFile>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<BinaryDataFile> getDataFiles() {
            return dataFiles;
        }

        public void setDataFiles(ArrayList<BinaryDataFile> dataFiles) {
            this.dataFiles = dataFiles;
        }
    }

    /**
     * Writes <dir>/<name>.xml, first copying into dir each data file that lies outside it,
     * under a name that no other data file of meta takes in dir.
     */
    public static void saveTo(MetaDataFile meta, String dir) throws FileNotFoundException {
        // Made absolute and normalized, so that startsWith below compares paths free of . and ..
        // steps and relativize gives plain names.
        Path root = new File(dir).getAbsoluteFile().toPath().normalize();
        // Holds every path the data files already name, so a copy never takes the place of another
        // data file; e.g. with a.bin and /x/a.bin, the second is copied in as 1_a.bin.
        Set<Path> taken = new HashSet<Path>();
        for (BinaryDataFile bdf : meta.getDataFiles()) {
            taken.add(root.resolve(bdf.getFilename()).normalize());
        }
        for (BinaryDataFile bdf : meta.getDataFiles()) {
            Path file = root.resolve(bdf.getFilename()).normalize();
            // An absolute filename, or one whose .. steps lead out of root, resolves outside root
            // and is copied in; files already inside stay where they are.
            if (!file.startsWith(root)) {
                Path copy = root.resolve(file.getFileName());
                // Set.add returns false for a path already taken, so the loop tries name, 1_name,
                // 2_name and so on, and keeps the first free one.
                for (int n = 1; !taken.add(copy); n++) {
                    copy = root.resolve(n + "_" + file.getFileName());
                }
                try {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed copy is reported as a FileNotFoundException naming the source, with
                    // the IOException kept as its cause, to fit the declared exception.
                    throw (FileNotFoundException) new FileNotFoundException(file.toString()).initCause(e);
                }
                file = copy;
            }
            // Changes the caller's BinaryDataFile, so after saving, meta names its files relative
            // to dir.
            bdf.setFilename(root.relativize(file).toString());
        }
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(
                new FileOutputStream(new File(root.toFile(), meta.getName() + ".xml"))));
        encoder.writeObject(meta);
        encoder.close();
    }

    /**
     * The elements and attributes that saveTo writes, each as "tag", "tag attribute" (any value) or
     * "tag attribute=value". With no others, the decoder builds no other objects and calls no other methods.
     */
    private static final Set<String> ROOT_FILE_FORMS = Set.of("java version", "java class=java.beans.XMLDecoder",
            "object id", "object idref", "object class=" + MetaDataFile.class.getName(),
            "object class=" + BinaryDataFile.class.getName(), "void id", "void idref", "void method=add",
            "void property=name", "void property=dataFiles", "void property=filename", "void property=address",
            "void property=length", "string", "long");

    /**
     * Reads a root file written by saveTo; one that holds anything else is not read.
     */
    public static MetaDataFile loadFrom(String rootFile) throws FileNotFoundException {
        XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(readRootFile(rootFile)));
        try {
            // A root file whose top object is a BinaryDataFile passes the check but fails this
            // cast with ClassCastException.
            return (MetaDataFile) decoder.readObject();
        } finally {
            decoder.close();
        }
    }

    private static byte[] readRootFile(String rootFile) throws FileNotFoundException {
        try (FileInputStream in = new FileInputStream(rootFile)) {
            byte[] xml = in.readAllBytes();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration makes the parse fail with SAXException, which is reported
            // below as FileNotFoundException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getElementsByTagName("*") returns every element in document order, including the
            // root java element.
            NodeList elements = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml))
                    .getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                NamedNodeMap attributes = element.getAttributes();
                // An element with no attributes passes only if its bare tag is listed, as string
                // and long are; a bare void element is refused.
                if (attributes.getLength() == 0 && !ROOT_FILE_FORMS.contains(element.getTagName())) {
                    throw new FileNotFoundException(rootFile + ": not a root file, it holds " + element.getTagName());
                }
                for (int j = 0; j < attributes.getLength(); j++) {
                    // An attribute passes if its tag-and-name form is listed, with any value, as
                    // in object id, or if its exact tag, name and value are, as in object class
                    // followed by MetaDataFile's class name; object class=java.util.ArrayList
                    // matches neither.
                    String form = element.getTagName() + " " + attributes.item(j).getNodeName();
                    String valued = form + "=" + attributes.item(j).getNodeValue();
                    if (!ROOT_FILE_FORMS.contains(form) && !ROOT_FILE_FORMS.contains(valued)) {
                        throw new FileNotFoundException(rootFile + ": not a root file, it holds " + valued);
                    }
                }
            }
            return xml;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw (FileNotFoundException) new FileNotFoundException(rootFile).initCause(e);
        }
    }
}
