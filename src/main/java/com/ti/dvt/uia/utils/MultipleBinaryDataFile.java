package com.ti.dvt.uia.utils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Data held in several binary files, described by a root file <name>.xml (java.beans.XMLEncoder)
 * that lies beside the data files and names each of them relative to its own folder.
 */
public class MultipleBinaryDataFile {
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
     * Writes <dir>/<name>.xml, first copying into dir each data file that lies outside it.
     */
    public static void saveTo(MetaDataFile meta, String dir) throws FileNotFoundException {
        Path root = new File(dir).getAbsoluteFile().toPath().normalize();
        for (BinaryDataFile bdf : meta.getDataFiles()) {
            Path file = root.resolve(bdf.getFilename()).normalize();
            if (!file.startsWith(root)) {
                Path copy = root.resolve(file.getFileName());
                try {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw (FileNotFoundException) new FileNotFoundException(file.toString()).initCause(e);
                }
                file = copy;
            }
            bdf.setFilename(root.relativize(file).toString());
        }
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(
                new FileOutputStream(new File(root.toFile(), meta.getName() + ".xml"))));
        encoder.writeObject(meta);
        encoder.close();
    }

    /**
     * Reads a root file written by saveTo.
     */
    public static MetaDataFile loadFrom(String rootFile) throws FileNotFoundException {
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(rootFile)));
        try {
            return (MetaDataFile) decoder.readObject();
        } finally {
            decoder.close();
        }
    }
}
