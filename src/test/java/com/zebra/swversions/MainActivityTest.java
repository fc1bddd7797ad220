/*
 * Drives MainActivity through Start.run against real files at fixed device paths, then reads back
 * the XML report it writes to MainActivity.FILE. Each test seeds the patch folder, the hwrev file
 * and, optionally, an installed EMDK package; clear() empties them first, so no test sees
 * another's files. Expected reports are built from attr() strings wrapped in START and END, so the
 * attribute order asserted here is the order the report must use.
 */
package com.zebra.swversions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs inside stubs/device, which puts a device folder at the app's paths. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PATCH = "/system/patch/";
    private static final String HWREV = "/sys/hardware_config/hwrev";
    private static final Path XML = Paths.get(MainActivity.FILE);

    @Before
    public void clear() {
        // Deletes only the folder's direct children; the folder itself must stay for the next
        // writes.
        for (File f : new File(PATCH).listFiles()) {
            f.delete();
        }
        new File(HWREV).delete();
        // File.delete also removes the empty directory that finishesWhenWriteFails leaves at this
        // path.
        XML.toFile().delete();
    }

    private static void write(String path, String text) throws Exception {
        Files.write(Paths.get(path), text.getBytes());
    }

    private static String attr(String name, String value) {
        // Whole reports are compared as strings, so the quoting and trailing newline must match
        // the activity's output exactly.
        return "<attribute name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    private static String run() throws Exception {
        // Reads only after the activity has finished, so the report is complete.
        assertTrue(Start.run().isFinishing());
        return new String(Files.readAllBytes(XML));
    }

    @Test
    public void writesReportFromDevice() throws Exception {
        write(PATCH + "patchinfo.txt", "version=1.2\n");
        write(PATCH + "SPR1.txt", "");
        write(PATCH + "SPR2.txt", "");
        write(PATCH + "patch.txt", "");
        write(PATCH + "a.ini", "x=1\ny=2\n");
        write(HWREV, "102\n");
        // A stale "old" file with owner-only permissions shows that a run replaces the content and
        // resets the mode to rw-r--r--.
        write(MainActivity.FILE, "old");
        Files.setPosixFilePermissions(XML, PosixFilePermissions.fromString("rw-------"));
        Start.installEmdk("9.1.2");

        String xml = run();

        Map<String, String> patches = new HashMap<>();
        patches.put("patchinfo.txt", attr("zebra.patch.version", "1.2"));
        patches.put("patch.txt", "");
        patches.put("a.ini", attr("a.ini_x", "1") + attr("a.ini_y", "2"));
        String expected = MainActivity.START + attr("os.version", Build.ID)
                + attr("security.patch.level", Build.VERSION.SECURITY_PATCH);
        int spr = 1;
        // Follows File.list order, the order the report is expected to use. SPR files are numbered
        // by occurrence: SPR1 and SPR2, listed in that order, become spr.patch.1 and spr.patch.2.
        // patch.txt adds nothing, and ini keys are prefixed with the file name and an underscore.
        for (String name : new File(PATCH).list()) {
            expected += name.startsWith("SPR") ? attr("spr.patch." + spr++, name.replace(".txt", "")) : patches.get(name);
        }
        expected += attr("emdk.version", "9.1.2") + attr("hwrev", "RevC") + MainActivity.END + "\n";
        assertEquals(expected, xml);
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(XML)));
    }

    @Test
    public void mapsHardwareRevision() throws Exception {
        // 20 and 100 map to RevB, 101 to RevB+, 102 to RevC, and 103 to none.
        String[][] cases = {{"20", "RevB"}, {"100", "RevB"}, {"101", "RevB+"}, {"102", "RevC"}, {"103", "none"}};
        for (String[] c : cases) {
            write(HWREV, c[0] + "\n");
            // Passes the raw value as the message so a failure names its case.
            assertTrue(c[0], run().contains(attr("hwrev", c[1])));
        }
    }

    @Test
    public void readsPatchFolderRules() throws Exception {
        write(PATCH + "patchinfo.txt", "1.2.3\n");
        write(PATCH + "SPR7.txt", "");
        write(PATCH + "patch.txt", "");
        write(PATCH + "notes", "");
        write(PATCH + "x.ini", "a=b\nbad\nc=d\n");

        String xml = run();

        assertTrue(xml.contains(attr("zebra.patch.version", "1.2.3")));
        assertTrue(xml.contains(attr("spr.patch.1", "SPR7")));
        assertTrue(xml.contains(attr("x.ini_a", "b")));
        // Eight attributes: os.version, security.patch.level, zebra.patch.version, spr.patch.1,
        // x.ini_a, x.ini_c, emdk.version and hwrev. So "notes", patch.txt and the "bad" line add
        // none, and a bare "1.2.3" still counts as the version.
        assertEquals(8, xml.split("<attribute ").length - 1);
    }

    @Test
    public void reportsMissingInputs() throws Exception {
        // With no inputs, no patch attributes appear, emdk.version is the literal "null", and
        // hwrev is "none".
        assertEquals(MainActivity.START + attr("os.version", Build.ID)
                + attr("security.patch.level", Build.VERSION.SECURITY_PATCH)
                + attr("emdk.version", "null") + attr("hwrev", "none") + MainActivity.END + "\n", run());
    }

    @Test
    public void startsOverOnEachRun() throws Exception {
        write(PATCH + "SPR1.txt", "");
        // Equal output on the second run shows the report is rebuilt, not appended to.
        assertEquals(run(), run());
    }

    @Test
    public void finishesWhenWriteFails() throws Exception {
        // A directory at the report path makes the write fail; the activity must still finish.
        XML.toFile().mkdir();
        assertTrue(Start.run().isFinishing());
    }

    @Test
    public void readsSystemProperties() {
        String key = "ro.build.version.security_patch";
        // Both readers return the real property value and fall back to the default for unknown
        // keys.
        assertEquals(Build.VERSION.SECURITY_PATCH, SysProperties.get(key, "def"));
        assertEquals(Build.VERSION.SECURITY_PATCH, Constant.get(key, "def"));
        assertEquals("def", SysProperties.get("no.such.key", "def"));
        assertEquals("def", Constant.get("no.such.key", "def"));
    }
}
