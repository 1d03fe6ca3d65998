/*
 * Reads and writes design checkpoints: Zip archives holding a dcp.xml index plus netlist,
 * physical, constraint and other entries. Reading starts from dcp.xml. readXmlParts hands each key
 * and value it finds to the Design through a_9, and later steps fetch entry names back with a_8
 * using the same type keys, such as "XDC". readDesign then loads the EDIF netlist, the physical
 * data (from an XDEF entry, or from PhysDB entries read by two parallel tasks), constraints, NOC
 * data, byte blobs and hierarchy. Writing runs the other way: createArchiveEntry names each entry,
 * its time is stamped in a map, and dcp.xml is emitted last from that map.
 */
package unnamed;

import com.esotericsoftware.kryo.io.Input;
import com.xilinx.rapidwright.design.ConstraintGroup;
import com.xilinx.rapidwright.design.Design;
import com.xilinx.rapidwright.design.DesignTools;
import com.xilinx.rapidwright.design.ModuleCache;
import com.xilinx.rapidwright.design.RTLStubGenerator;
import com.xilinx.rapidwright.design.c;
import com.xilinx.rapidwright.design.noc.NOCDesign;
import com.xilinx.rapidwright.device.Device;
import com.xilinx.rapidwright.device.Part;
import com.xilinx.rapidwright.device.j;
import com.xilinx.rapidwright.edif.EDIFNetlist;
import com.xilinx.rapidwright.edif.EDIFTools;
import com.xilinx.rapidwright.ipi.XDCParser;
import com.xilinx.rapidwright.tests.CodePerfTracker;
import com.xilinx.rapidwright.util.CountingOutputStream;
import com.xilinx.rapidwright.util.FileTools;
import com.xilinx.rapidwright.util.NoCloseOutputStream;
import com.xilinx.rapidwright.util.ParallelismTools;
import com.xilinx.rapidwright.util.StringTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.python.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.python.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * A helper class for reading and writing Xilinx DCP files. DCP files are actually
 * Zip files that contain several file types such as XDEF, EDF, XDC, NTS, etc.
 */
public final class DesignCheckpoint {
    
    /**
     * Maps each file-type key to the suffix createArchiveEntry appends to the design name when no
     * entry name is known yet for that key. For example, XDC_EARLY with a design named top gives
     * top_early.xdc. MEPRJ and AIEDB share the .aiedb suffix.
     */
    private static HashMap<String, String> fileExtensions;
    /**
     * Suffixes findEdifFile tries, in this order, when looking for an EDIF file beside the
     * checkpoint. The first path that exists wins, so .edf takes precedence over .edif and over
     * the mixed-case forms.
     */
    private static String[] edifExtensions;
    
    static {
        // Filled once at class load. The keys double as the File Type values that writeXmlHeader
        // writes to dcp.xml and readXmlParts reads back.
        fileExtensions = new HashMap<>();
        fileExtensions.put("XDC_EARLY", "_early.xdc");
        fileExtensions.put("XDC", ".xdc");
        fileExtensions.put("XDC_IN_CONTEXT", "_in_context.xdc");
        fileExtensions.put("XDC_LATE", "_late.xdc");
        fileExtensions.put("XDC_BOARD", "_board.xdc");
        fileExtensions.put("XDEF", ".xdef");
        fileExtensions.put("EDIF", ".edf");
        fileExtensions.put("REPLAY", "_iPhysOpt.tcl");
        fileExtensions.put("VERILOG_STUB", "_stub.v");
        fileExtensions.put("VHDL_STUB", "_stub.vhdl");
        fileExtensions.put("XN", ".xn");
        fileExtensions.put("XBDC", ".xbdc");
        fileExtensions.put("STA", ".sta");
        fileExtensions.put("NTS", ".nts");
        fileExtensions.put("NCR", ".ncr");
        fileExtensions.put("MEPRJ", ".aiedb");
        fileExtensions.put("AIEDB", ".aiedb");
        fileExtensions.put("MEM_IMAGE_DB", "_mem_image.db");
        fileExtensions.put("BELATTRDB", ".belattrdb");
        
        // PhysDB keys: readDesign looks for these entries only when dcp.xml names no XDEF entry.
        fileExtensions.put("PHYSDB_DEVICE_NAME_STORE", ".devns");
        fileExtensions.put("PHYSDB_NETLIST_NAME_STORE", ".nlns");
        fileExtensions.put("PHYSDB_PLACE", ".pdb");
        fileExtensions.put("PHYSDB_ROUTE", ".rdb");
        fileExtensions.put("PHYSDB_PART_PINS", ".ppdb");
        fileExtensions.put("PHYSDB_DFX_DATA", ".dfxdb");
        fileExtensions.put("PHYSDB_CLOCK_DATA", ".clkdb");
        fileExtensions.put("PHYSDB_PLACE_STORAGE", ".plstore");
        fileExtensions.put("PHYSDB_NEW_NETLIST_NAME_STORE", ".nnlns");
        
        edifExtensions = new String[]{".edf", ".edif", ".EDF", ".EDIF", ".Edf", ".Edif"};
    }

    
    /**
     * Writes dcp.xml one element per line, in the shape readXmlParts and readPartName parse: a
     * tab, '<', a key ending in " Name", '=', a quoted value and '/>'. The Part line is written
     * before the BoardPart line; readPartName relies on this because both lines contain "Part
     * Name". Any IOException from the stream is rethrown unchecked.
     */
    private static void writeXmlHeader(Design design, OutputStream os,
            HashMap<String,String> fileTimes){
        try{
            os.write("<?xml version=\"1.0\"?>\n".getBytes());
            os.write("\t<Checkpoint Version=\"5\" Minor=\"0\">\n".getBytes());
            os.write("\t<BUILD_NUMBER Name=\"0\"/>\n".getBytes());
            os.write("\t<PRODUCT Name=\"RapidWright for Vivado v2022.1.3\"/>\n".getBytes());
            os.write(("\t<Part Name=\""+design.getPartName()+"\"/>\n").getBytes());
            String boardPart;
            // The BoardPart line appears only when a_8 gives a value. readXmlParts passes it back
            // to a_9 under the key "BoardPart Name" through its default case.
            if((boardPart = design.a_8("BoardPart Name")) != null)
                os.write(("\t<BoardPart Name=\""+boardPart+"\"/>\n").getBytes());
            os.write(("\t<Top Name=\"" + design.getName()+ "\"/>\n").getBytes());
            
            // These three lines are always written, and a missing value becomes "0". For example,
            // with no OutOfContext value the line reads <OutOfContext Name="0"/>.
            String[] toCheck = new String[]{"DisableAutoIOBuffers Name",
                    "OutOfContext Name", "HDPlatform Name"};
            for(String key : toCheck) {
                String value = design.a_8(key);
                os.write(("\t<"+key+"=\""+(value!=null ? value : "0")+"\"/>\n").getBytes());
            }
            // One File line per entry stamped in fileTimes, in HashMap order. ModTime is the
            // seconds value stored when that entry was written.
            for(Map.Entry<String,String> e : fileTimes.entrySet()) {
                String key = e.getKey();
                String timeStamp = e.getValue();
                // Every key in fileTimes was named by createArchiveEntry, so the listed name is
                // the entry name it stored.
                String fileName = design.a_8(key);
                os.write(("\t<File Type=\"" + e.getKey() + "\" Name=\"" + fileName +
                        "\" ModTime=\"" + timeStamp + "\"/>\n").getBytes());
            }
            os.write("</Checkpoint>\n".getBytes());
        } catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Parses dcp.xml line by line, stopping at </Checkpoint>. Each line is split on runs of '<',
     * '=' and '/'. For <Part Name="p1"/> this yields ["\t", "Part Name", "\"p1\"", ">"], so
     * parts[1] is the key and parts[2] the quoted value. Keys other than Part, Top and File go to
     * a_9 as they stand with quotes stripped, for example "OutOfContext Name" with "0".
     */
    private static void readXmlParts(InputStream is, Design design){
        ArrayList<String> lines = FileTools.getLinesFromInputStream(is);
        boolean readContents = false;
        for(String line : lines) {
            if(!readContents) {
                // The xml declaration before this line and the Checkpoint Version line itself are
                // both skipped by the continue below.
                if(line.contains("Checkpoint Version"))
                    readContents = true;
                continue;
            }
            if(line.contains("</Checkpoint>"))
                break;
            String[] parts = line.split("[<=/]+");
            switch(parts[1]){
                case "Part Name":
                    design.setPartName(StringTools.removeOuterQuotes(parts[2]));
                    break;
                case "Top Name":
                    design.setName(StringTools.removeOuterQuotes(parts[2]));
                    break;
                // File lines carry three attributes, so the split leaves the type and the name
                // each followed by a space and the next attribute name. <File Type="EDIF"
                // Name="top.edf" ModTime="9"/> gives parts[2] = "\"EDIF\" Name" and parts[3] =
                // "\"top.edf\" ModTime". Cutting at the first space and removing quotes leaves
                // EDIF and top.edf; ModTime is dropped.
                case "File Type":
                    String type = StringTools.removeOuterQuotes(parts[2].substring(0,parts[2].indexOf(' ')));
                    String file = StringTools.removeOuterQuotes(parts[3].substring(0,parts[3].indexOf(' ')));
                    design.a_9(type,file);
                    break;
                default:
                    design.a_9(parts[1],StringTools.removeOuterQuotes(parts[2]));
            }
        }
    }
    
    /**
     * Fills an existing Design from a checkpoint's dcp.xml and, when an XDEF name is found, from
     * that entry. It loads no netlist, constraints or PhysDB data, and progress reporting is
     * silenced. The Zip file is closed on return, and an IOException is rethrown as
     * UncheckedIOException.
     */
    public static void loadContents(Design design, Path dcpPath) {
        try (ZipFile zip = new ZipFile(dcpPath.toFile())) {
            ZipEntry dcpXml = zip.getEntry("dcp.xml");
            
            // Get Part, Top and other File MetaData
            InputStream inputStream = zip.getInputStream(dcpXml);
            readXmlParts(inputStream, design);
            
            
            ZipEntry xdef;
            // The XDEF name is only available after readXmlParts has run above, so these two steps
            // must stay in this order.
            if(design.a_8("XDEF") != null){
                xdef = zip.getEntry(design.a_8("XDEF"));
                inputStream = zip.getInputStream(xdef);
                DataMoverReader dmr = new DataMoverReader();
                dmr.readXDEF(design, inputStream, CodePerfTracker.SILENT);
            }
        } catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Builds the banner used for every EDIF failure in loadNetlist. edifCmd is the case-specific
     * sentence placed under the checkpoint's absolute path.
     */
    private static String buildEdifErrorMessage(Path dcpPath, String edifCmd) {
        String nl = System.lineSeparator();
        Path dcp = dcpPath.toAbsolutePath();
        StringBuilder sb = new StringBuilder();
        sb.append(nl);
        sb.append("*******************************************************************************");
        sb.append(nl);
        sb.append("** ERROR: Unable to find a readable EDIF file for the DCP:" + nl);
        sb.append("          " + dcp.toString() + nl + nl);
        sb.append("          " + edifCmd + nl + nl);
        sb.append("          When Vivado generates DCPs, by default it includes an EDIF file that" + nl);
        sb.append("          is generally not readable by RapidWright.  However, a readable EDIF" + nl);
        sb.append("          can be generated using 'write_edif'.  Two options exist to resolve" + nl);
        sb.append("          this issue:" + nl + nl);
        sb.append("          1) Always run 'write_edif' after 'write_checkpoint' in Vivado.  This" + nl);
        sb.append("             is the most efficient and least error prone way.  A convenience " + nl);
        sb.append("             Tcl command is available in $RAPIDWRIGHT_PATH/tcl/rapidwright.tcl " + nl);
        sb.append("             called 'write_rw_checkpoint < file>'.  Just source rapidwright.tcl " + nl);
        sb.append("             and replace your 'write_checkpoint' call with this command." + nl + nl);
        sb.append("          2) If option #1 is skipped, RapidWright can automatically invoke" + nl);
        sb.append("             Vivado and attempt to do it automatically.  This assumes a " + nl);
        sb.append("             compatible Vivado is on your PATH.  This mode is enabled by " + nl);
        sb.append("             default.  Auto-generation can be disabled two ways:" + nl);
        sb.append("               (1) set environment variable RW_AUTO_GENERATE_READABLE_EDIF=0, or" + nl);
        sb.append("               (2) call 'Design.setAutoGenerateReadableEdif(false)' in " + nl);
        sb.append("                   your RapidWright program." + nl + nl);
        sb.append("          We apologize for the inconvenience of this added step." + nl);
        sb.append("*******************************************************************************");
        sb.append(nl);
        return sb.toString();
    }

    /**
     * Finds a readable EDIF netlist in a fixed order. A caller-given edifPath skips the archive.
     * Otherwise it tries a text EDIF entry inside the checkpoint, then a file beside it found by
     * findEdifFile, then, if allowed, one made by DesignTools.generateReadableEDIF. A missing file
     * with generation off, a generation failure, or a binary file ends in a RuntimeException
     * carrying buildEdifErrorMessage.
     */
    private static EDIFNetlist loadNetlist(Path dcpPath, ZipFile zip, String edifFileName,
            Path edifPath, boolean autoGenerateEdif) throws IOException {
        // Load EDIF Netlist
        String edifCmd = " No edf file found and auto-generate EDIF is disabled. Please see options below to create an EDIF file:";
        if (edifPath == null) {
            ZipEntry edifEntry = null;
            // The entry is used only when dcp.xml named an EDIF entry and the archive actually
            // holds it.
            if ((edifFileName != null) && ((edifEntry = zip.getEntry(edifFileName)) != null)){
                try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(edifEntry))) {
                    if (FileTools.isDataBinary(bis)) {
                        // Binary files will not be loaded
                        // Fall through to look for a separate EDIF file
                    } else {
                        return EDIFTools.loadEDIFStream(bis, edifEntry.getSize());
                    }
                }
            }
            // Reached when the EDIF entry is unnamed, absent or binary.
            edifPath = findEdifFile(dcpPath);
        }

        // Also covers a caller-given edifPath that does not exist, which goes through the same
        // generation path.
        if (edifPath == null || !Files.exists(edifPath)) {
            if (autoGenerateEdif) {
                try {
                    // The returned path replaces edifPath, so the binary check below applies to a
                    // generated file too.
                    edifPath = DesignTools.generateReadableEDIF(dcpPath, edifPath);
                } catch (RuntimeException e) {
                    edifCmd = "Failed to auto-generate an EDIF file. Please see options below to create one manually:";
                    throw new RuntimeException(buildEdifErrorMessage(dcpPath, edifCmd), e);
                }
            } else {
                throw new RuntimeException(buildEdifErrorMessage(dcpPath, edifCmd));
            }
        }

        // Whichever file was chosen, a binary one is rejected here instead of being parsed.
        if (FileTools.isFileBinary(edifPath)) {
            // Binary files (likely encrypted) can't be read.
            edifCmd = " The accompanying EDIF file at\n   "+edifPath+"\n is encrypted and cannot be used.";
            throw new RuntimeException(buildEdifErrorMessage(dcpPath, edifCmd));
        } else {
            return EDIFTools.readEdifFile(edifPath);
        }
    }

    /**
     * Turns a file-type key into its Zip entry. It returns null both when a_8 gives no name for
     * the key and when the archive has no entry by that name, so callers treat the two cases
     * alike.
     */
    private static ZipEntry getEntryForKey(String key, ZipFile zip, Design design) {
        String entryPath = design.a_8(key);
        return entryPath != null ? zip.getEntry(entryPath) : null;
    }

    /**
     * Loads the whole entry for a key into memory. Its null rule matches getEntryForKey, so
     * readDesign can pass null straight to the Design when the checkpoint lacks that blob.
     */
    private static byte[] readEntryBytes(Design design, ZipFile zip, String key) {
        // Look up the entry for the key, or return null if it doesn't exist
        String entryPath = design.a_8(key);
        ZipEntry entry = entryPath != null ? zip.getEntry(entryPath) : null;
        if (entry == null) {
            return null;
        }

        // Read the entry into a byte[] and return
        try (InputStream in = zip.getInputStream(entry)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Builds a new Design from a checkpoint. dcp.xml is parsed first because the part, top name
     * and every entry name come from it. Then come the netlist, placement and routing unless
     * partialLoad is set, constraints, NOC data, byte blobs and hierarchy. With a null tracker a
     * new one is created, and timing is printed at the end. Failures, including those inside the
     * parallel tasks, surface as unchecked exceptions.
     */
    public static Design readDesign(Path dcpPath, Path edifPath, boolean partialLoad,
            boolean autoGenerateEdif, CodePerfTracker tracker){
        CodePerfTracker printUsageStats = tracker == null
                ? new CodePerfTracker("Reading DCP: " + dcpPath.getFileName(), true) : tracker;
        Design design = new Design();
        try (ZipFile zip = new ZipFile(dcpPath.toFile())) {
             
            // Get Part, Top and other File MetaData
            ZipEntry dcpXml = zip.getEntry("dcp.xml");
            printUsageStats.start("XML Parse & Device Load");
            InputStream inputStream = zip.getInputStream(dcpXml);
            readXmlParts(inputStream, design);
            printUsageStats.stop().start("EDIF Parse");
            // The EDIF entry name comes from dcp.xml, which is why readXmlParts must run first.
            design.setNetlist(loadNetlist(dcpPath, zip, design.a_8("EDIF"), edifPath, autoGenerateEdif));

            // Check if the DCP is produced by RapidWright
            String product = design.a_8("PRODUCT Name");
            // The PRODUCT line reaches a_9 through the default case of readXmlParts under "PRODUCT
            // Name". Only checkpoints whose product mentions RapidWright look for a companion
            // _load.tcl.
            if (product != null && product.contains("RapidWright")) {
                // Check if companion `_load.tcl` has been provided
                Path loadTcl = FileTools.replaceExtension(dcpPath, "_load.tcl");
                if (Files.exists(loadTcl) && !Files.isDirectory(loadTcl)) {
                    design.getNetlist().addTclLoadEncryptedCells(loadTcl);
                }
            }

            // This needs the part series, which is available only once the part name has been read
            // from dcp.xml.
            design.getNetlist().expandMacroUnisims(design.getPart().getSeries());
            printUsageStats.stop();
                        
            // partialLoad skips only placement and routing; constraints and the other entries
            // below are still read.
            if(!partialLoad){
                // An XDEF entry takes precedence: PhysDB entries are consulted only when dcp.xml
                // names no XDEF.
                if(design.a_8("XDEF") != null){
                    ZipEntry xdef = zip.getEntry(design.a_8("XDEF"));
                    inputStream = zip.getInputStream(xdef);
                    DataMoverReader dmr = new DataMoverReader();
                    dmr.readXDEF(design, inputStream, printUsageStats);
                } else {
                    // One cache is filled by the name-store reads and then shared by both parallel
                    // tasks below, which read placement and routing against it.
                    PhysDBCache cache = new PhysDBCache();
                    printUsageStats.start("Read PhysDB Caches");
                    DataMoverReader dmr = new DataMoverReader();
                    // The name stores are read on this thread with one shared ArchiveReader and
                    // into the one cache. Each parallel task below creates its own ArchiveReader,
                    // because each reads a separate entry stream at the same time.
                    ArchiveReader archiveReader = new ArchiveReader();

                    // Name stores are read before placement and routing
                    ZipEntry netlistStore = getEntryForKey("PHYSDB_NETLIST_NAME_STORE", zip, design);
                    // Both name stores are optional; whatever they put into the cache is what the
                    // placement and routing reads can use.
                    if(netlistStore != null) {
                        try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(netlistStore))) {
                            dmr.readNetlistNameStore(bis, archiveReader, cache);
                        }
                    }
                    
                    ZipEntry deviceStore = getEntryForKey("PHYSDB_DEVICE_NAME_STORE", zip, design);
                    if(deviceStore != null) {
                        try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(deviceStore))) {
                            dmr.readDeviceNameStore(bis, archiveReader, cache);
                        }
                    }
                    printUsageStats.stop();
                    
                    // In parallel mode one outer timer spans both tasks. Each task also passes the
                    // parallel flag and its own name to the tracker when it starts and stops.
                    if(ParallelismTools.getParallel()) {
                        printUsageStats.start("Read Place & Route");
                    }

                    Future<?> f1 = ParallelismTools.submit(() -> {
                        printUsageStats.start("Read PhysDB Placement", ParallelismTools.getParallel());

                        ArchiveReader archiveReader2 = new ArchiveReader();
                        DataMoverReader dmr2 = new DataMoverReader();
                        try {
                            ZipEntry placePhysDB = getEntryForKey("PHYSDB_PLACE", zip, design);
                            if(placePhysDB != null) {
                                // buildDeviceData output is handed to the design only when
                                // design.a_7() is null. readDeviceData then reads from the start
                                // of the placement stream, and readPlacement continues from where
                                // it stopped, so these two calls must stay in this order on one
                                // stream.
                                if(design.a_7() == null) {
                                    design.a(buildDeviceData(design.getPart()));
                                }
                                try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(placePhysDB))) {
                                    dmr2.readDeviceData(bis, archiveReader2, design.a_7());
                                    dmr2.readPlacement(bis, archiveReader2, cache, design);
                                }
                            }

                            
                            // DFX and clock data are read in the placement task, after placement,
                            // and each entry is optional.
                            ZipEntry dfxPhysDB = getEntryForKey("PHYSDB_DFX_DATA", zip, design);
                            if(dfxPhysDB != null) {
                                try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(dfxPhysDB))) {
                                    dmr2.readDFXData(bis, archiveReader2, design, cache);
                                }
                            }
                            
                            ZipEntry clocks = getEntryForKey("PHYSDB_CLOCK_DATA", zip, design);
                            if(clocks != null) {
                                try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(clocks))) {
                                    dmr2.readClockData(bis, archiveReader2, design, cache);
                                }
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        printUsageStats.stop(ParallelismTools.getParallel() ? "Read PhysDB Placement" : null);
                    });

                    // Created outside the lambda because the same reader that reads routing must
                    // run applyRouting once both tasks have finished.
                    DataMoverReader dmr2 = new DataMoverReader();
                    Future<?> f2 = ParallelismTools.submit(() -> {
                        printUsageStats.start("Read PhysDB Routing", ParallelismTools.getParallel());
                        ArchiveReader archiveReader2 = new ArchiveReader();
                        try {
                            ZipEntry physRoutes = getEntryForKey("PHYSDB_ROUTE", zip, design);
                            if(physRoutes != null) {
                                try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(physRoutes))) {
                                    // The count argument comes from a RouteHeader message at the
                                    // start of the entry, so the header is read before readRouting
                                    // consumes the rest of the stream.
                                    dmr2.readRouting(bis, archiveReader2, design, cache, 
                                        archiveReader2.readMessage(bis,
                                                PhysDBMessages.RouteHeader.defaultInstance()).getCount());
                                }
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        printUsageStats.stop(ParallelismTools.getParallel() ? "Read PhysDB Routing" : null);
                    });
                    // Both futures are joined before applyRouting, so routing is applied only
                    // after placement and routing are fully read. An interruption or task failure
                    // is rethrown as RuntimeException.
                    try {
                        f1.get();
                        f2.get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                    if(ParallelismTools.getParallel()) printUsageStats.stop();
                    dmr2.applyRouting(design);
                }
            }
            
            // Constraint groups are loaded in the same order writeDesignArchive writes them:
            // early, normal, in-context, late, board. Any group dcp.xml does not name is skipped.
            ZipEntry xdc_early = null;
            
            if((xdc_early = getEntryForKey("XDC_EARLY", zip, design)) != null) {
                design.a(zip.getInputStream(xdc_early), ConstraintGroup.EARLY);
            }
            ZipEntry xdc = null;
            if((xdc = getEntryForKey("XDC", zip, design)) != null) {
                design.a(zip.getInputStream(xdc), ConstraintGroup.NORMAL);
            }
            ZipEntry xdc_in_context = null;
            if((xdc_in_context = getEntryForKey("XDC_IN_CONTEXT", zip, design)) != null) {
                design.a(zip.getInputStream(xdc_in_context), ConstraintGroup.IN_CONTEXT);
            }
            ZipEntry xdc_late = null;
            if((xdc_late = getEntryForKey("XDC_LATE", zip, design)) != null) {
                design.a(zip.getInputStream(xdc_late), ConstraintGroup.LATE);
            }
            ZipEntry xdc_board = null;
            if((xdc_board = getEntryForKey("XDC_BOARD", zip, design)) != null) {
                design.a(zip.getInputStream(xdc_board), ConstraintGroup.BOARD);
            }
            
            // NCR is looked at only when an NTS entry exists, since it is read into the NOCDesign
            // built from NTS.
            ZipEntry nts_entry = null;
            if((nts_entry = getEntryForKey("NTS", zip, design)) != null){
                NOCDesign nocDesign = new NOCDesign(design);
                nocDesign.a(zip.getInputStream(nts_entry));
                design.setNOCDesign(nocDesign);
                ZipEntry ncr_entry = null;
                if((ncr_entry = getEntryForKey("NCR", zip, design)) != null) {
                    nocDesign.b(zip.getInputStream(ncr_entry));
                }
            }
            
            // Read and save AI Engine, memory image and BEL attribute data
            design.a(readEntryBytes(design, zip, design.a_8("MEPRJ") == null ? "AIEDB" : "MEPRJ"));
            // The blob read just above uses MEPRJ when a_8 names it and AIEDB otherwise.
            // writeDesignArchive writes it back only under MEPRJ, so with no MEPRJ name it gets
            // the design name plus .aiedb. Missing entries pass null through here as well.
            design.b(readEntryBytes(design, zip, "MEM_IMAGE_DB"));
            design.c(readEntryBytes(design, zip, "BELATTRDB"));
            
            Design.a();
            
            // RapidWright extension: load design hierarchy information
            ZipEntry rwHier = zip.getEntry("RW_HIER");
            // RW_HIER is found by its literal name, not a type key, because writeDesignArchive
            // adds it without a dcp.xml line.
            if (rwHier != null) {
                printUsageStats.start("Hier Info");
                try (Input i = FileTools.getKryoInputStreamWithoutInflater(zip.getInputStream(rwHier))) {
                    ModuleCache.readDesignHierarchy(design, i);
                }
                printUsageStats.stop();
            }

            printUsageStats.printSummary();
        } catch(IOException e){
            throw new UncheckedIOException("Exiting due to read checkpoint failure...", e);
        }
        // Runs after the Zip is closed and links the netlist to the device the design reports for
        // the part read from dcp.xml.
        design.getNetlist().setDevice(design.getDevice());
        
        return design;
    }

    /**
     * Returns the first existing path that FileTools.replaceExtension builds from the checkpoint
     * path with one of edifExtensions, or null if none exists.
     */
    private static Path findEdifFile(Path dcpPath) {
        // Check for an EDIF file next to the DCP with any of the known extensions
        for(String ext : edifExtensions) {
            Path edifPath = FileTools.replaceExtension(dcpPath, ext);
            if(Files.exists(edifPath)) {
                return edifPath;
            }
        }
        return null;
    }

    /**
     * Names the Zip entry for a type key. A name a_8 already gives is reused, for example one read
     * from an earlier dcp.xml. Otherwise the design name plus the key's suffix is passed to a_9
     * and used. writeXmlHeader later looks the name up by the same key for the File line. Every
     * key passed in this class has a suffix in fileExtensions.
     */
    private static ZipArchiveEntry createArchiveEntry(String typeKey, Design design) {
        String path = design.a_8(typeKey);
        if (path == null) {
            String ext = fileExtensions.get(typeKey);
            path = design.getName() + ext;
            design.a_9(typeKey, path);
        }
        return new ZipArchiveEntry(path);
    }
    
    /**
     * Public entry point for saving. It supplies a timer titled with the file name when none is
     * given and leaves all the work to writeDesignArchive.
     */
    public static void writeDesign(Design design, Path dcpPath, 
            CodePerfTracker printUsageStats){
        CodePerfTracker t = printUsageStats;
        if(t == null){
            t = new CodePerfTracker("Writing DCP: " + dcpPath.getFileName(), true);
        }
        
        writeDesignArchive(design, dcpPath, t);
    }

    /**
     * Writes the whole checkpoint to dcpPath, replacing any existing file. EDIF and XDEF come
     * first, possibly in parallel, then constraints, RTL stubs, NOC, byte blobs and hierarchy.
     * dcp.xml goes last because it lists every entry stamped in fileTimes. Keys are type keys and
     * values are seconds since the epoch.
     */
    private static void writeDesignArchive(Design design, Path dcpPath,
            CodePerfTracker t) {
        // File type to modified time map
        HashMap<String,String> fileTimes = new HashMap<>();
        
        // Create the new DCP (ZIP file)
        try (ZipArchiveOutputStream dcp = new ZipArchiveOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(dcpPath)))) {

            t.start("Write EDIF & XDEF");
            // Each supplier yields its type key and either a stream of finished compressed data or
            // null when it already wrote its entry straight into dcp.
            Deque<WrTypeAndStream> writers = ParallelismTools.invokeFirstSubmitRest(
                    () -> {
                        t.start("Write EDIF", true);
                        try {
                            // Macro unisims are collapsed before writing, the reverse of the
                            // expandMacroUnisims done when reading.
                            design.getNetlist().collapseMacroUnisims(design.getPart().getSeries());
                            String type = "EDIF";
                            ZipArchiveEntry zipEntry;
                            com.xilinx.rapidwright.util.a startWithoutWaitingForFinish = null;
                            // In parallel mode the EDIF is added below as a raw entry. In serial
                            // mode it is written into an entry opened here, which stays open until
                            // the loop below closes it.
                            if (ParallelismTools.getParallel()) {
                                // Start producing the EDIF file on a separate thread and pass it a way to close the
                                // file when it's done
                                startWithoutWaitingForFinish = 
                                    com.xilinx.rapidwright.util.b.a(eos -> 
                                        EDIFTools.writeEDIFFile(eos, dcpPath, design.getNetlist(), design.getPartName()));
                                
                                return new WrTypeAndStream(type, startWithoutWaitingForFinish);
                            } else {                          
                                zipEntry = createArchiveEntry(type, design);
                                dcp.putArchiveEntry(zipEntry);
                                
                                // Expose a way to count the EDIF file as it is written
                                CountingOutputStream cos = new CountingOutputStream(dcp);                                
                                // NoCloseOutputStream keeps writeEDIFFile from closing the archive
                                // stream, and the counting wrapper supplies the uncompressed size.
                                EDIFTools.writeEDIFFile(new NoCloseOutputStream(cos), dcpPath, design.getNetlist(), design.getPartName());
                                
                                // Record the uncompressed length
                                zipEntry.setSize(cos.getBytesWritten()); 
                                
                                // Return entry without a stream because nothing more to write
                                return new WrTypeAndStream(type, null);
                            }
                        } finally {
                            t.stop("Write EDIF");
                        }
                    },
                    
                    () -> {
                        t.start("Write XDEF", true);
                        try {
                            return new WrTypeAndStream("XDEF",
                                    XDEFWriter.writeXDEF(design, t));
                        } finally {
                            t.stop("Write XDEF");
                        }
                    }
            );

            // The loop ends only once joinFirst has taken every writer out of the deque. Each
            // type's time is taken when its writer is joined, not when its data was produced.
            while (!writers.isEmpty()) {
                WrTypeAndStream wr = ParallelismTools.joinFirst(writers);
                
                fileTimes.put(wr.type, Long.toString(System.currentTimeMillis() / 1000L));
                
                // Add the already compressed data as a raw entry using its known CRC and sizes
                try {
                    if (wr.stream == null) {
                        // Nothing more to write
                        dcp.closeArchiveEntry();
                        continue;
                    }
                    
                    // addRawArchiveEntry copies the deflated bytes without computing anything, so
                    // the method, CRC and both sizes must be set on the entry before it is added.
                    ZipArchiveEntry entry = createArchiveEntry(wr.type, design);
                    entry.setMethod(ZipEntry.DEFLATED);
                    entry.setCrc(wr.stream.a);
                    entry.setSize(wr.stream.c);
                    entry.setCompressedSize(wr.stream.b);
                    dcp.addRawArchiveEntry(entry, wr.stream);
                    wr.stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            t.stop().start("Write XDC");
                     
            // Each group gets an entry and a dcp.xml line only when it has constraints, so an
            // empty group leaves no trace and is skipped again on read.
            if(!design.getXDCConstraints(ConstraintGroup.EARLY).isEmpty()) {
                dcp.putArchiveEntry(createArchiveEntry("XDC_EARLY", design));
                XDCParser.writeXDC(design.getXDCConstraints(ConstraintGroup.EARLY), dcp);
                fileTimes.put("XDC_EARLY", Long.toString(System.currentTimeMillis() / 1000L));
            }
            if(!design.getXDCConstraints(ConstraintGroup.NORMAL).isEmpty()) {
                dcp.putArchiveEntry(createArchiveEntry("XDC", design));
                XDCParser.writeXDC(design.getXDCConstraints(ConstraintGroup.NORMAL), dcp);
                fileTimes.put("XDC", Long.toString(System.currentTimeMillis() / 1000L));
            }
            if(!design.getXDCConstraints(ConstraintGroup.IN_CONTEXT).isEmpty()) {
                dcp.putArchiveEntry(createArchiveEntry("XDC_IN_CONTEXT", design));
                XDCParser.writeXDC(design.getXDCConstraints(ConstraintGroup.IN_CONTEXT), dcp);
                fileTimes.put("XDC_IN_CONTEXT", Long.toString(System.currentTimeMillis() / 1000L));
            }
            if(!design.getXDCConstraints(ConstraintGroup.LATE).isEmpty()) {
                dcp.putArchiveEntry(createArchiveEntry("XDC_LATE", design));
                XDCParser.writeXDC(design.getXDCConstraints(ConstraintGroup.LATE), dcp);
                fileTimes.put("XDC_LATE", Long.toString(System.currentTimeMillis() / 1000L));
            }
            if(!design.getXDCConstraints(ConstraintGroup.BOARD).isEmpty()) {
                dcp.putArchiveEntry(createArchiveEntry("XDC_BOARD", design));
                XDCParser.writeXDC(design.getXDCConstraints(ConstraintGroup.BOARD), dcp);
                fileTimes.put("XDC_BOARD", Long.toString(System.currentTimeMillis() / 1000L));
            }
            // Write RTL stubs when the netlist has a top cell
            if(design.getNetlist() != null && design.getNetlist().getTopCell() != null){
                dcp.putArchiveEntry(createArchiveEntry("VERILOG_STUB", design));
                RTLStubGenerator.createVerilogStub(design, dcp);
                fileTimes.put("VERILOG_STUB", Long.toString(System.currentTimeMillis() / 1000L));
                dcp.putArchiveEntry(createArchiveEntry("VHDL_STUB", design));
                RTLStubGenerator.createVHDLStub(design, dcp);
                fileTimes.put("VHDL_STUB", Long.toString(System.currentTimeMillis() / 1000L));
            }
            
            // NCR is written only for a routed NOC and only inside the NTS branch, matching the
            // reader, which looks for NCR only when NTS exists.
            if(design.getNOCDesign() != null) {
                dcp.putArchiveEntry(createArchiveEntry("NTS", design));
                NOCDesign noc = design.getNOCDesign();
                noc.a(dcp);
                fileTimes.put("NTS", Long.toString(System.currentTimeMillis() / 1000L));
                if(noc.isRouted()) {
                    dcp.putArchiveEntry(createArchiveEntry("NCR", design));
                    noc.b(dcp);
                    fileTimes.put("NCR", Long.toString(System.currentTimeMillis() / 1000L));
                }
            }
            
            // A null blob writes nothing. The AI Engine data always goes under MEPRJ here,
            // whichever key it was read under.
            writeRawEntry(design.a_13(), "MEPRJ", design, dcp, fileTimes);
            
            writeRawEntry(design.b_3(), "MEM_IMAGE_DB", design, dcp, fileTimes);
            
            writeRawEntry(design.c_4(), "BELATTRDB", design, dcp, fileTimes);
            
            // No XN, XBDC or STA data is available, so these write nothing
            writeRawEntry(null, "XN", design, dcp, fileTimes);
            
            writeRawEntry(null, "XBDC", design, dcp, fileTimes);
            
            writeRawEntry(null, "STA", design, dcp, fileTimes);

            // Write hierarchy information
            if (design.getModuleInsts().size() > 0) {
                t.stop().start("Hier Info");
                dcp.putArchiveEntry(new ZipArchiveEntry("RW_HIER"));
                ModuleCache.writeDesignHierarchy(design, FileTools.getKryoOutputStreamWithoutDeflater(dcp));
            }

            // dcp.xml must come last so fileTimes already holds every entry written above. Its
            // name is fixed because readers look it up literally.
            dcp.putArchiveEntry(new ZipArchiveEntry("dcp.xml"));
            writeXmlHeader(design, dcp, fileTimes);
            dcp.closeArchiveEntry();
        } catch(IOException e){
            throw new UncheckedIOException(e);
        }
        // Stopped after the archive is closed, so the final timing includes flushing the Zip.
        t.stop().printSummary();
    }

    /**
     * Stores a byte array as the entry for typeKey and stamps its time. A null array leaves
     * neither an entry nor a dcp.xml line. The entry is named through createArchiveEntry, so a
     * name a_8 already gives is reused.
     */
    private static void writeRawEntry(byte[] data, String typeKey, Design design, ZipArchiveOutputStream zip, Map<String,String> fileTimes) {
        if (data == null) {
            return;
        }
        try {
            zip.putArchiveEntry(createArchiveEntry(typeKey, design));
            IOUtils.write(data, zip);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fileTimes.put(typeKey, Long.toString(System.currentTimeMillis() / 1000L));
    }
    
    /**
     * Rewrites dcpFile with a new EDIF. The result is built in a temporary file beside it, named
     * with a process-and-host suffix so concurrent callers do not share it. The original is
     * deleted and the temporary renamed over it only after rewriteWithNewEdif has returned.
     * Returns false only when removing a leftover temporary file fails.
     */
    public static boolean replaceFileAtomically(String dcpFile, String newEDIFFile) {

        // Create a new DCP with the new EDIF in a temporary file, then replace the original

        String tempFile = dcpFile + "." + FileTools.getUniqueProcessAndHostID();
        try {
            rewriteWithNewEdif(dcpFile, newEDIFFile, tempFile);

            // Delete DCP
            FileTools.deleteFile(dcpFile);
            // Rename temp
            FileTools.renameFile(tempFile, dcpFile);
        } finally {
            // If an exception is thrown, we don't corrupt the existing DCP
            try {
                // Delete temp (should only exist if an exception is thrown before previous rename)
                Files.deleteIfExists(Paths.get(tempFile));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Copies a checkpoint to outputDcpFile entry by entry, deciding by name. .xn entries are
     * dropped, and dcp.xml is held in memory without its XN File line. Every .edf entry is
     * replaced by the content of newEDIFFile under the same name, and all others are copied raw,
     * keeping their compressed bytes. dcp.xml is written last with the EDIF ModTime refreshed.
     * Returns true; I/O failure surfaces as UncheckedIOException.
     */
    public static boolean rewriteWithNewEdif(String inputDcpFile, String newEDIFFile, String outputDcpFile) {

        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(outputDcpFile)));
             org.python.apache.commons.compress.archivers.zip.ZipFile zf =
                     new org.python.apache.commons.compress.archivers.zip.ZipFile(inputDcpFile)) {

            // Unzip the old DCP file copying everything except the XN entry, the old EDIF entry and the dcp.xml
            // Save off the dcp.xml entry and handle it last (see below)
            Enumeration<ZipArchiveEntry> iter = zf.getEntries();
            ZipArchiveEntry dcpXMLEntry = null;
            List<String> dcpXMLOriginal = new ArrayList<>();
            String dcpXMLNewDate = "";
            while (iter.hasMoreElements()) {
                ZipArchiveEntry ze = iter.nextElement();

                // Skip XN files
                if (ze.getName().endsWith(".xn")) {
                    continue;
                }

                // Save DCP.XML entry to handle last
                if (ze.getName().equals("dcp.xml")) {
                    dcpXMLEntry = ze;
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Strip the XN line since XN files are not copied
                            if (line.contains("<File Type=\"XN\"")) {
                                continue;
                            }
                            dcpXMLOriginal.add(line);
                        }
                    }
                    continue;
                }

                // Replace the old EDIF with the new one under the same entry name
                if (ze.getName().endsWith(".edf")) {
                    // Seconds since the epoch, the same unit writeDesignArchive uses for ModTime.
                    dcpXMLNewDate = Long.toString(System.currentTimeMillis() / 1000);
                    zos.putArchiveEntry(zos.createArchiveEntry(new File(newEDIFFile), ze.getName()));
                    Files.copy(Paths.get(newEDIFFile), zos);
                    zos.closeArchiveEntry();

                } else {
                    // Any other file entry should be copied to the new DCP zip file 'as is'
                    zos.addRawArchiveEntry(ze, zf.getRawInputStream(ze));
                }
            }

            // Finally, update the dcp.xml and copy it to the zip
            if (dcpXMLEntry != null) {
                // dcp.xml is rebuilt, not copied raw, because its EDIF line changes and its XN
                // line is gone.
                zos.putArchiveEntry(zos.createArchiveEntry(new File("dcp.xml"), dcpXMLEntry.getName()));
                for (String line : dcpXMLOriginal) {
                    String newLine = line;
                    // Fixup the EDIF time stamp
                    if (line.contains("<File Type=\"EDIF\"")) {
                        // Only the digits after ModTime=" change; for example ModTime="100"
                        // becomes ModTime="200" when the new stamp is 200, and the rest of the
                        // line is kept.
                        newLine = line.replaceFirst("ModTime=\"\\d+", "ModTime=\"" + dcpXMLNewDate);
                    }

                    // Append to the new file
                    zos.write(newLine.getBytes());
                    // readLine strips line endings, so each line is written back ending in a
                    // single '\n'.
                    zos.write('\n');
                }
                zos.closeArchiveEntry();
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return true;
    }
    
    /**
     * Reads only the part name from dcp.xml without building a Design. It takes the first line
     * containing "Part Name", which is the Part line because writeXmlHeader writes it before the
     * BoardPart line, and splits it as readXmlParts does. Returns null when no such line exists or
     * the archive cannot be read.
     */
    public static String readPartName(Path dcpPath) {
        String partName = null;
        try (ZipFile zip = new ZipFile(dcpPath.toFile())) {
            ZipEntry dcpXml = zip.getEntry("dcp.xml");
            InputStream inputStream = zip.getInputStream(dcpXml);
            
            ArrayList<String> lines = FileTools.getLinesFromInputStream(inputStream);
            for(String line : lines) {
                if(line.contains("Part Name")) {
                    String[] parts = line.split("[<=/]+");
                    partName =  StringTools.removeOuterQuotes(parts[2]);
                    break;
                }
            }
        } catch (IOException e) {
            // Unreadable DCP: no part name available
        }
        return partName;
    }
    
    /**
     * Builds a c object from the part's device, which readDesign hands to the design when a
     * placement entry is read and design.a_7() is null. Each element of device.a_7() fills one
     * slot in four parallel arrays, with sourcePatternTypes left all zero. The arrays, their
     * length and the part's package and device names then go to the setters together with fixed
     * values; only the Versal check varies those values.
     */
    public static c buildDeviceData(Part part) {
        Device device = Device.getDevice(part);
        
        int numTilePairs = device.a_7().length;
        
        int[] intWireTypes = new int[numTilePairs];
        int[] sinkWireTypes = new int[numTilePairs];
        int[] sourcePatternTypes = new int[numTilePairs];
        String[] tilePairs = new String[numTilePairs];
        
        // The index i lines up the four arrays, so slot i of each comes from the same element of
        // device.a_7().
        for(int i=0; i < numTilePairs; i++) {
            j tilePair = device.a_7()[i];
            intWireTypes[i] = tilePair.a_10();
            sinkWireTypes[i] = tilePair.e_3();
            sourcePatternTypes[i] = 0;
            tilePairs[i] = tilePair.a();
        }        
        c deviceData = new c();
        
        deviceData.b(0);
        deviceData.a(part.isVersal() ? 15 : 14);
        deviceData.a("serialization::archive");
        deviceData.a(-1L);
        deviceData.c(sinkWireTypes);
        deviceData.d(part.getDevice());
        deviceData.b(-1L);

        deviceData.a(false);
        deviceData.b(intWireTypes);
        deviceData.b(device.a_8());
        deviceData.c(3);
        deviceData.g(0);
        deviceData.e(numTilePairs);
        deviceData.c("");
        deviceData.e(part.getPkg());
        deviceData.c(-1L);
        deviceData.f(numTilePairs);
        deviceData.a(tilePairs);
        deviceData.a(sourcePatternTypes);
        deviceData.b("RapidWright v2022.1.3\n device v0.7.9");
        deviceData.d(13);
        deviceData.a(Integer.valueOf(4));
        deviceData.b(Integer.valueOf(-559035188));

        return deviceData;
    }
}
