/*
 * Checks SymbolTable lookups against two small symbol files, read either from object files (OFS)
 * or from the packages SymbolManager keeps per CPU (IDE), and with Auto, which falls back to the
 * files. table builds a table from a source, a CPU name and a comma-separated list of files.
 */
package com.ti.dvt.uia.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ti.dvt.symbolmanager.IIDECPU;
import com.ti.dvt.symbolmanager.SymbolManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymbolTableTest {

    @TempDir
    Path dir;

    /** Writes the symbol file of a small program; the kernel object tests use it too. */
    static String writeSymbols(Path dir) throws IOException {
        // Each line gives a kind, a hex address, and then a name or a file and line number: func
        // and line lines describe code, sym and str lines describe data. The two paths, joined by
        // a comma, serve as the object file name.
        Path code = Files.writeString(dir.resolve("code.sym"), String.join("\n",
                "func 1000 main", "line 1000 main.c 10", "line 1008 main.c 11", "line 1010 main.c 12",
                "func 2000 taskFxn", "line 2000 task.c 30", ""));
        Path data = Files.writeString(dir.resolve("data.sym"), String.join("\n",
                "sym 3000 counter", "sym 4000 ti_sysbios_knl_TSK_idle", "str 5000 Task A", ""));
        return code + "," + data;
    }

    static SymbolTable table(SymbolTable.SymbolSource source, String cpuName, String objFileName) {
        SymbolTable table = new SymbolTable();
        table.setSymbolSource(source);
        table.setCpuName(cpuName);
        table.setObjFileName(objFileName);
        return table;
    }

    /**
     * A CPU stub whose name comes only from toString and whose connection flag is fixed.
     */
    static IIDECPU cpu(String name, boolean connected) {
        return new IIDECPU() {
            public boolean isTargetConnected() {
                return connected;
            }

            public String toString() {
                return name;
            }
        };
    }

    @Test
    void resolvesSymbolsOfTheObjectFiles() throws IOException {
        SymbolTable table = table(SymbolTable.SymbolSource.OFS, null, writeSymbols(dir));
        assertEquals(0x3000, table.getSymbolValue("counter"));
        assertEquals(-1, table.getSymbolValue("nothing"));
        // 0x3004 is not a symbol address, yet it names counter at 0x3000 below it.
        assertEquals("counter", table.getSymbolName(0x3004));
        assertEquals("main", table.getFunctionName(0x100c));
        assertEquals("Task A", table.getDataString(0x5000));
        assertEquals(11, table.getFuncLineNumber("main", 0x100cL));
        assertEquals(10, table.getFuncLineNumber("main", null));
        assertEquals(10, table.getFuncFirstLineNumber("main"));
        assertEquals(12, table.getFuncLastLineNumber("main"));
        assertEquals("task.c", table.getFuncFileName("taskFxn"));
    }

    @Test
    void missingObjectFileResolvesNothing() {
        // A file that does not exist yields -1 for values and null for names, with no exception.
        SymbolTable table = table(SymbolTable.SymbolSource.OFS, null, dir.resolve("none.sym").toString());
        assertEquals(-1, table.getSymbolValue("counter"));
        assertNull(table.getSymbolName(0x3000));
        assertEquals(-1, table.getFuncLineNumber("main", null));
        assertNull(table.getFuncFileName("main"));
    }

    @Test
    void ideSourceTakesThePackageOfAConnectedCpu() throws IOException {
        String files = writeSymbols(dir);
        // Registers the same files as packages for two CPUs, only one of them connected; a table
        // for CPU_A finds the package of Emulator/CPU_A.
        SymbolManager.get().getSymbolPackage(files.split(","), cpu("Emulator/CPU_A", true));
        SymbolManager.get().getSymbolPackage(files.split(","), cpu("Emulator/CPU_B", false));
        assertEquals(0x3000, table(SymbolTable.SymbolSource.IDE, "CPU_A", null).getSymbolValue("counter"));
        // The package of an unconnected CPU resolves nothing, and IDE ignores the object files
        // given for a CPU that has no package; only Auto falls back to them.
        assertEquals(-1, table(SymbolTable.SymbolSource.IDE, "CPU_B", null).getSymbolValue("counter"));
        assertEquals(-1, table(SymbolTable.SymbolSource.IDE, "CPU_C", files).getSymbolValue("counter"));
        assertEquals(0x3000, table(SymbolTable.SymbolSource.Auto, "CPU_C", files).getSymbolValue("counter"));
    }
}
