/*
 * Round-trips designs through DesignCheckpoint and checks what comes back. Some tests write
 * design(), which fills every section a checkpoint carries, then read it back with read() and
 * check it with assertPlaceAndRoute. Others build a checkpoint by hand with checkpoint(), which
 * zips the given entries and lists them in a generated dcp.xml, and with data(), which encodes
 * PhysDB values the way ArchiveReader decodes them. Every file lives in the per-test directory
 * dir. The serial test flips the global parallelism switch and restores it in finally.
 */
package unnamed;

import com.xilinx.rapidwright.design.ConstraintGroup;
import com.xilinx.rapidwright.design.Design;
import com.xilinx.rapidwright.design.c;
import com.xilinx.rapidwright.design.noc.NOCDesign;
import com.xilinx.rapidwright.device.Part;
import com.xilinx.rapidwright.edif.EDIFNetlist;
import com.xilinx.rapidwright.tests.CodePerfTracker;
import com.xilinx.rapidwright.util.ParallelismTools;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class DesignCheckpointTest {
    /**
     * Both design() and the hand-made dcp.xml name this part, so readPartName and
     * assertPlaceAndRoute can compare against it.
     */
    static final String PART = "xcvu3p-ffvc1517-2-e";

    /**
     * JUnit injects a fresh temporary directory for each test, so tests can reuse names such as
     * top.dcp.
     */
    @TempDir
    Path dir;

    /**
     * Tests read the top back through getNetlist().getTopCell() to tell which EDIF source the
     * reader used.
     */
    static String edif(String top) {
        return "(edif " + top + " (design " + top + " (cellRef " + top + " (libraryRef work))))\n";
    }

    /**
     * Fills every section so one round trip checks them all: two placed cells, one net with two
     * PIPs, one line per constraint group ("# " plus the group name), both NOC streams, three byte
     * arrays and one module instance.
     */
    static Design design() throws IOException {
        Design d = new Design();
        d.setName("top");
        d.setPartName(PART);
        d.setNetlist(new EDIFNetlist(edif("top")));
        d.getPlacement().put("a_reg", "SLICE_X0Y0/AFF");
        d.getPlacement().put("b_reg", "SLICE_X0Y1/BFF");
        d.getRouting().put("n", List.of("pip0", "pip1"));
        for (ConstraintGroup g : ConstraintGroup.values()) d.getXDCConstraints(g).add("# " + g);
        NOCDesign noc = new NOCDesign(d);
        noc.a(new ByteArrayInputStream("nts".getBytes()));
        noc.b(new ByteArrayInputStream("ncr".getBytes()));
        d.setNOCDesign(noc);
        d.a("aie".getBytes());
        d.b("mem".getBytes());
        d.c("bel".getBytes());
        d.getModuleInsts().put("u0", "mod");
        return d;
    }

    static void assertPlaceAndRoute(Design d) {
        assertEquals(PART, d.getPartName());
        assertEquals(Map.of("a_reg", "SLICE_X0Y0/AFF", "b_reg", "SLICE_X0Y1/BFF"), d.getPlacement());
        assertEquals(Map.of("n", List.of("pip0", "pip1")), d.getRouting());
    }

    Path written(String name) throws IOException {
        Path dcp = dir.resolve(name);
        DesignCheckpoint.writeDesign(design(), dcp, CodePerfTracker.SILENT);
        return dcp;
    }

    /**
     * Reads with no explicit EDIF path, a full load and auto-generation off, so a checkpoint with
     * no readable EDIF makes this throw.
     */
    static Design read(Path dcp) {
        return DesignCheckpoint.readDesign(dcp, null, false, false, CodePerfTracker.SILENT);
    }

    /** The values of a hand-made PhysDB entry: Integers as ints, Strings as UTF strings. */
    static byte[] data(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            // Integers go through writeInt and anything else is cast to String for writeUTF, so a
            // value of another type fails with ClassCastException.
            if (v instanceof Integer i) out.writeInt(i); else out.writeUTF((String) v);
        }
        return bytes.toByteArray();
    }

    /** A hand-made checkpoint: each triple is a dcp.xml file type, an entry name, its String or byte[]. */
    Path checkpoint(String name, Object... entries) throws IOException {
        Path dcp = dir.resolve(name);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Checkpoint Version=\"5\" Minor=\"0\">\n"
                + "\t<PRODUCT Name=\"Other tool\"/>\n\t<Part Name=\"" + PART + "\"/>\n\t<Top Name=\"top\"/>\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dcp))) {
            // entries is read in triples, so its length must be a multiple of three; each entry
            // gets ModTime 1, which lets the rewrite tests tell an untouched entry from a
            // rewritten one.
            for (int i = 0; i < entries.length; i += 3) {
                xml.append("\t<File Type=\"" + entries[i] + "\" Name=\"" + entries[i + 1] + "\" ModTime=\"1\"/>\n");
                zip.putNextEntry(new ZipEntry((String) entries[i + 1]));
                zip.write(entries[i + 2] instanceof String s ? s.getBytes() : (byte[]) entries[i + 2]);
            }
            // dcp.xml is added last because its File lines are complete only after the loop has
            // seen every entry.
            zip.putNextEntry(new ZipEntry("dcp.xml"));
            zip.write((xml + "</Checkpoint>\n").getBytes());
        }
        return dcp;
    }

    static String entry(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }

    @Test
    void writeDesignThenReadDesign() throws IOException {
        Path dcp = dir.resolve("top.dcp");
        DesignCheckpoint.writeDesign(design(), dcp, null);
        Design d = DesignCheckpoint.readDesign(dcp, null, false, false, null);
        assertPlaceAndRoute(d);
        assertEquals("top", d.getNetlist().getTopCell());
        for (ConstraintGroup g : ConstraintGroup.values()) assertEquals(List.of("# " + g), d.getXDCConstraints(g));
        ByteArrayOutputStream nts = new ByteArrayOutputStream();
        ByteArrayOutputStream ncr = new ByteArrayOutputStream();
        d.getNOCDesign().a(nts);
        d.getNOCDesign().b(ncr);
        assertEquals("nts", nts.toString());
        assertEquals("ncr", ncr.toString());
        assertArrayEquals("aie".getBytes(), d.a_13());
        assertArrayEquals("mem".getBytes(), d.b_3());
        assertArrayEquals("bel".getBytes(), d.c_4());
        assertEquals(Map.of("u0", "mod"), d.getModuleInsts());
        try (ZipFile zip = new ZipFile(dcp.toFile())) {
            assertNotNull(zip.getEntry("top_stub.v"));
            assertNotNull(zip.getEntry("top_stub.vhdl"));
            String xml = entry(zip, "dcp.xml");
            assertTrue(xml.contains("<File Type=\"MEPRJ\""));
            // Each Name that precedes ModTime in dcp.xml must be a real archive entry, and a
            // failing assertion reports that name.
            Matcher m = Pattern.compile("Name=\"([^\"]+)\" ModTime").matcher(xml);
            int listed = 0;
            for (; m.find(); listed++) assertNotNull(zip.getEntry(m.group(1)), m.group(1));
            assertEquals(zip.size() - 2, listed, "all but dcp.xml and RW_HIER are listed");
        }
        d.setName("renamed");
        Path again = dir.resolve("renamed.dcp");
        DesignCheckpoint.writeDesign(d, again, CodePerfTracker.SILENT);
        assertPlaceAndRoute(read(again));
        // A parent directory that does not exist makes writeDesign throw UncheckedIOException, not
        // a checked IOException.
        assertThrows(UncheckedIOException.class,
                () -> DesignCheckpoint.writeDesign(design(), dir.resolve("missing/top.dcp"), CodePerfTracker.SILENT));
    }

    @Test
    void writeDesignThenReadDesignSerially() throws IOException {
        // Turns off parallel mode so that the serial write and read paths run; the finally block
        // restores it so later tests are not affected.
        ParallelismTools.setParallel(false);
        try {
            Design d = read(written("top.dcp"));
            assertPlaceAndRoute(d);
            assertEquals("top", d.getNetlist().getTopCell());
        } finally {
            ParallelismTools.setParallel(true);
        }
    }

    @Test
    void partialLoadSkipsPlacementAndRouting() throws IOException {
        // A third argument of true loads partially: constraints and memory image data still come
        // back, but placement and routing stay empty.
        Design d = DesignCheckpoint.readDesign(written("top.dcp"), null, true, false, CodePerfTracker.SILENT);
        assertEquals(List.of("# NORMAL"), d.getXDCConstraints(ConstraintGroup.NORMAL));
        assertArrayEquals("mem".getBytes(), d.b_3());
        assertTrue(d.getPlacement().isEmpty());
        assertTrue(d.getRouting().isEmpty());
    }

    @Test
    void readDesignOfPhysDBEntries() throws IOException {
        // The indices point into the two name stores: netlist a_reg=0, n=1, clk=2; device
        // SLICE_X0Y0/AFF=0, NODE_0=1, X0Y0=2, pip0=3. The place entry begins with the device
        // header fields that readDeviceData reads, then count 1 and the pair (0,0), which gives
        // a_reg to SLICE_X0Y0/AFF.
        Path dcp = checkpoint("top.dcp", "EDIF", "top.edf", edif("top"),
                "PHYSDB_NETLIST_NAME_STORE", "top.nlns", data(3, "a_reg", "n", "clk"),
                "PHYSDB_DEVICE_NAME_STORE", "top.devns", data(4, "SLICE_X0Y0/AFF", "NODE_0", "X0Y0", "pip0"),
                "PHYSDB_PLACE", "top.pdb", data("serialization::archive", 14, "xcvu9p", "flga2104", 1, 0, 0),
                "PHYSDB_DFX_DATA", "top.dfxdb", data(1, 1, 1),
                "PHYSDB_CLOCK_DATA", "top.clkdb", data(1, 2, 2),
                "PHYSDB_ROUTE", "top.rdb", data(1, 1, 1, 3));
        Design d = read(dcp);
        assertEquals(Map.of("a_reg", "SLICE_X0Y0/AFF"), d.getPlacement());
        // The DFX data 1,1,1 is one pair n to NODE_0, and the clock data 1,2,2 is one pair clk to
        // X0Y0.
        assertEquals(Map.of("n", "NODE_0"), d.getPartitionPins());
        assertEquals(Map.of("clk", "X0Y0"), d.getClockRoots());
        // The route data 1,1,1,3 is a count of 1, then net n (index 1) with one PIP, index 3,
        // which is pip0.
        assertEquals(Map.of("n", List.of("pip0")), d.getRouting());
        assertEquals("xcvu9p", d.a_7().deviceName);
        assertEquals("flga2104", d.a_7().packageName);
    }

    @Test
    void loadContentsReadsNoNetlist() throws IOException {
        Design d = new Design();
        // loadContents fills an existing design from the checkpoint's dcp.xml, placement and
        // routing, and here leaves its netlist null.
        DesignCheckpoint.loadContents(d, written("top.dcp"));
        assertEquals("top", d.getName());
        assertPlaceAndRoute(d);
        assertNull(d.getNetlist());
    }

    Path rewriteInput() throws IOException {
        Files.writeString(dir.resolve("new.edf"), edif("other"));
        // The rewrite must drop the XN entry and keep the XDC entry unchanged.
        return checkpoint("top.dcp", "EDIF", "top.edf", edif("top"), "XN", "top.xn", "xn",
                "XDC", "top.xdc", "# xdc\n");
    }

    static void assertRewritten(Path dcp, long start) throws IOException {
        try (ZipFile zip = new ZipFile(dcp.toFile())) {
            assertEquals(edif("other"), entry(zip, "top.edf"));
            assertNull(zip.getEntry("top.xn"));
            assertEquals("# xdc\n", entry(zip, "top.xdc"));
            // Three entries remain: the new EDIF, the untouched XDC and dcp.xml, because XN is
            // gone from both the archive and dcp.xml.
            assertEquals(3, zip.size());
            String xml = entry(zip, "dcp.xml");
            assertFalse(xml.contains("XN"));
            assertTrue(xml.contains("<File Type=\"XDC\" Name=\"top.xdc\" ModTime=\"1\"/>"));
            // The EDIF's ModTime, in seconds, must be refreshed to at least the start time, while
            // the XDC keeps ModTime 1.
            Matcher m = Pattern.compile("Type=\"EDIF\" Name=\"top.edf\" ModTime=\"(\\d+)\"").matcher(xml);
            assertTrue(m.find());
            assertTrue(Long.parseLong(m.group(1)) >= start);
        }
    }

    @Test
    void rewriteWithNewEdif() throws IOException {
        Path dcp = rewriteInput();
        // The start time is truncated to seconds so that it compares with ModTime.
        long start = System.currentTimeMillis() / 1000;
        Path out = dir.resolve("out.dcp");
        assertTrue(DesignCheckpoint.rewriteWithNewEdif(dcp.toString(), dir.resolve("new.edf").toString(), out.toString()));
        assertRewritten(out, start);
    }

    @Test
    void replaceFileAtomically() throws IOException {
        Path dcp = rewriteInput();
        long start = System.currentTimeMillis() / 1000;
        assertTrue(DesignCheckpoint.replaceFileAtomically(dcp.toString(), dir.resolve("new.edf").toString()));
        assertRewritten(dcp, start);
        // Only the rewritten checkpoint and new.edf may remain, so the in-place replace leaves no
        // extra file behind.
        try (var files = Files.list(dir)) {
            assertEquals(Set.of("top.dcp", "new.edf"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void readPartName() throws IOException {
        assertEquals(PART, DesignCheckpoint.readPartName(written("top.dcp")));
        // A file that is not a checkpoint yields null rather than an exception.
        assertNull(DesignCheckpoint.readPartName(Files.writeString(dir.resolve("plain.txt"), "not a checkpoint")));
    }

    @Test
    void buildDeviceData() {
        c data = DesignCheckpoint.buildDeviceData(new Part(PART));
        assertArrayEquals(new String[]{"CLEL_R_X1Y0", "CLEM_X2Y0", "BRAM_X3Y0"}, data.tilePairNames);
        assertArrayEquals(new int[]{0, 1, 0}, data.intWireTypes);
        assertArrayEquals(new int[]{2, 2, 3}, data.sinkWireTypes);
        // The version depends on the part: 14 for PART and 15 for the second part checked below.
        assertEquals(14, data.version);
        assertEquals(15, DesignCheckpoint.buildDeviceData(new Part("xcvc1902-vsva2197-2MP-e-S")).version);
    }

    @Test
    void edifSourceOrder() throws IOException {
        // An explicit path wins over the EDIF inside
        Path other = Files.writeString(dir.resolve("other.edf"), edif("other"));
        // other.edf names a different top, so the top cell shows which source the reader used.
        Design explicit = DesignCheckpoint.readDesign(written("top.dcp"), other, false, false, CodePerfTracker.SILENT);
        assertEquals("other", explicit.getNetlist().getTopCell());

        // A binary EDIF inside falls back to a readable one beside the checkpoint
        Path binary = checkpoint("binary.dcp", "EDIF", "top.edf", new byte[]{0, 1, 2});
        Files.writeString(dir.resolve("binary.edf"), edif("beside"));
        // The fallback file's name is the checkpoint's name with .edf in place of .dcp, so
        // binary.dcp leads to binary.edf.
        assertEquals("beside", read(binary).getNetlist().getTopCell());

        // None, and auto-generation off
        Path none = checkpoint("none.dcp", "EDIF", "top.edf", new byte[]{0, 1, 2});
        // Nothing beside none.dcp can be read, and read() passes false as its fourth argument.
        RuntimeException e = assertThrows(RuntimeException.class, () -> read(none));
        assertTrue(e.getMessage().contains("auto-generate EDIF is disabled"));

        // Auto-generation writes one beside it, with the top cell that dcp.xml names
        Design generated = DesignCheckpoint.readDesign(none, null, false, true, CodePerfTracker.SILENT);
        assertEquals("top", generated.getNetlist().getTopCell());
        // The generated file is named none.edf after the checkpoint and stays there, so the next
        // step overwrites it.
        assertTrue(Files.exists(dir.resolve("none.edf")));

        // A binary EDIF beside the checkpoint is refused as encrypted
        Files.write(dir.resolve("none.edf"), new byte[]{0, 1, 2});
        // This error calls the file encrypted, not that auto-generation is disabled, because a
        // file beside the checkpoint now exists.
        e = assertThrows(RuntimeException.class, () -> read(none));
        assertTrue(e.getMessage().contains("is encrypted"));
    }

    @Test
    void loadTclReachesOnlyThisLibrarysCheckpoints() throws IOException {
        Path tcl = Files.writeString(dir.resolve("top_load.tcl"), "");
        // A file named after the checkpoint plus _load.tcl (top_load.tcl for top.dcp) is attached
        // to the netlist of a checkpoint that writeDesign produced.
        assertEquals(tcl, read(written("top.dcp")).getNetlist().getTclLoadEncryptedCells());
        Files.writeString(dir.resolve("other_load.tcl"), "");
        Path other = checkpoint("other.dcp", "EDIF", "top.edf", edif("top"));
        // The hand-made dcp.xml names a different PRODUCT, so other_load.tcl is ignored even
        // though it sits beside other.dcp.
        assertNull(read(other).getNetlist().getTclLoadEncryptedCells());
    }

    @Test
    void aieDataUnderAIEDBWithoutMEPRJ() throws IOException {
        Path dcp = checkpoint("top.dcp", "EDIF", "top.edf", edif("top"), "AIEDB", "top.aiedb", "aie");
        assertArrayEquals("aie".getBytes(), read(dcp).a_13());
    }
}
