/*
 * Checks that saving metadata whose two data files share one file name but sit in different
 * folders writes two distinct copies into the save folder. The test builds the metadata over files
 * in a temporary directory, saves it, reloads the root XML and reads each copy back by the name
 * the reloaded metadata gives it.
 */
package com.ti.dvt.uia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipleBinaryDataFileTest {

    @TempDir
    Path dir;

    @Test
    void dataFilesOfOneNameFromTwoFoldersAreCopiedApart() throws IOException {
        MultipleBinaryDataFile.MetaDataFile meta = new MultipleBinaryDataFile.MetaDataFile();
        meta.setName("root");
        for (String folder : new String[] { "a", "b" }) {
            // Each file holds its own folder's name as content, so the asserts can tell which
            // source a copy came from.
            Path file = Files.writeString(Files.createDirectory(dir.resolve(folder)).resolve("data.dat"), folder);
            MultipleBinaryDataFile.BinaryDataFile bdf = new MultipleBinaryDataFile.BinaryDataFile();
            bdf.setFilename(file.toString());
            meta.getDataFiles().add(bdf);
        }
        Path save = Files.createDirectory(dir.resolve("save"));
        MultipleBinaryDataFile.saveTo(meta, save.toString());

        List<MultipleBinaryDataFile.BinaryDataFile> loaded =
                MultipleBinaryDataFile.loadFrom(save.resolve("root.xml").toString()).getDataFiles();
        assertNotEquals(loaded.get(0).getFilename(), loaded.get(1).getFilename());
        // The first reloaded entry must hold a's content, so the order a then b has to survive
        // both save and load.
        assertEquals("a", Files.readString(save.resolve(loaded.get(0).getFilename())));
        assertEquals("b", Files.readString(save.resolve(loaded.get(1).getFilename())));
    }
}
