/*
 * Checks how KernelObjLookupManager names kernel objects from the symbol files of SymbolTableTest,
 * which are wired in through a DefaultLookupManager before each test.
 */
package com.ti.dvt.uia.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ti.uia.host.decoder.DefaultLookupManager;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KernelObjLookupManagerTest {

    @TempDir
    Path dir;

    KernelObjLookupManager kernel = new KernelObjLookupManager("kernel");

    @BeforeEach
    void wire() throws IOException {
        SymbolTable symbols = SymbolTableTest.table(SymbolTable.SymbolSource.OFS, null, SymbolTableTest.writeSymbols(dir));
        kernel.setDefaultLookupMgr(new DefaultLookupManager("symbols", symbols));
    }

    @Test
    void namesATaskFromTheSymbolsAndCachesIt() {
        // 0x5000 holds the string Task A; the second lookup, which passes no function address,
        // finds the name the first lookup cached.
        assertEquals("Task A", kernel.lookupTaskNameEx(0x5000, 0x2004));
        assertEquals("Task A", kernel.lookupTaskName(0x5000));
    }

    @Test
    void taskNameRules() {
        kernel.put(KernelObjLookupManager.TABLE_KERNEL_TASK, 0x5000, "cached");
        assertEquals("cached", kernel.lookupTaskNameEx(0x5000, 0x2004));
        // An address 2^32 above 0x4000 still names the idle symbol at 0x4000. 0x3000 holds only
        // the plain symbol counter, so the name falls back to the function at 0x2004, followed by
        // (). 0x10 resolves to nothing and gives its hex digits, or null.
        assertEquals("ti_sysbios_knl_TSK_idle", kernel.lookupTaskNameEx(0x4000 + 0x100000000L, 0x2004));
        assertEquals("taskFxn()", kernel.lookupTaskNameEx(0x3000, 0x2004));
        assertEquals("10", kernel.lookupTaskNameEx(0x10));
        assertNull(kernel.lookupTaskName(0x10));

        // Setting the CPU name drops the cached entry, so the string at 0x5000 is looked up again.
        kernel.setCpuName("CPU_A");
        assertEquals("Task A", kernel.lookupTaskNameEx(0x5000, 0x2004));
    }

    @Test
    void hwiAndSwiNamesHaveNoIdleRule() {
        // Unlike task names, HWI and SWI names do not use the idle symbol at 0x4000 and show its
        // hex digits instead.
        assertEquals("4000", kernel.lookupHwiName(0x4000));
        assertEquals("Task A", kernel.lookupHwiName(0x5000 + 0x100000000L));
        assertEquals("taskFxn()", kernel.lookupHwiName(0x10, 0x2004));
        assertEquals("4000", kernel.lookupSwiName(0x4000));
        assertEquals("Task A", kernel.lookupSwiName(0x5000));
        assertEquals("taskFxn()", kernel.lookupSwiName(0x10, 0x2004));
    }
}
