// Stand-in for the vendor's design database: plain fields and maps that the checkpoint code reads
// and writes, with no real placement or routing model behind them.
package com.xilinx.rapidwright.design;

import com.xilinx.rapidwright.design.noc.NOCDesign;
import com.xilinx.rapidwright.device.Device;
import com.xilinx.rapidwright.device.Part;
import com.xilinx.rapidwright.edif.EDIFNetlist;
import com.xilinx.rapidwright.util.FileTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Design {
    private String name;
    private String partName;
    /** dcp.xml values: entry names under their type keys, other tags under their full text. */
    private final Map<String, String> xmlValues = new HashMap<>();
    private EDIFNetlist netlist;
    private c deviceData;
    private final Map<ConstraintGroup, List<String>> constraints = new EnumMap<>(ConstraintGroup.class);
    private NOCDesign nocDesign;
    private byte[] aieData;
    private byte[] memImageData;
    private byte[] belAttrData;
    private final Map<String, String> moduleInsts = new LinkedHashMap<>();
    private final Map<String, String> placement = new LinkedHashMap<>();
    private final Map<String, List<String>> routing = new LinkedHashMap<>();
    private final Map<String, String> partitionPins = new LinkedHashMap<>();
    private final Map<String, String> clockRoots = new LinkedHashMap<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPartName() { return partName; }

    public void setPartName(String partName) { this.partName = partName; }

    public String a_8(String key) { return xmlValues.get(key); }

    public void a_9(String key, String value) { xmlValues.put(key, value); }

    public Part getPart() { return new Part(partName); }

    public Device getDevice() { return Device.getDevice(getPart()); }

    public EDIFNetlist getNetlist() { return netlist; }

    public void setNetlist(EDIFNetlist netlist) { this.netlist = netlist; }

    public c a_7() { return deviceData; }

    public void a(c deviceData) { this.deviceData = deviceData; }

    public void a(InputStream in, ConstraintGroup group) {
        getXDCConstraints(group).addAll(FileTools.getLinesFromInputStream(in));
    }

    public List<String> getXDCConstraints(ConstraintGroup group) {
        return constraints.computeIfAbsent(group, g -> new ArrayList<>());
    }

    public NOCDesign getNOCDesign() { return nocDesign; }

    public void setNOCDesign(NOCDesign nocDesign) { this.nocDesign = nocDesign; }

    /** AI Engine data. */
    public void a(byte[] data) { aieData = data; }

    public byte[] a_13() { return aieData; }

    /** Memory image data. */
    public void b(byte[] data) { memImageData = data; }

    public byte[] b_3() { return memImageData; }

    /** BEL attribute data. */
    public void c(byte[] data) { belAttrData = data; }

    public byte[] c_4() { return belAttrData; }

    /** Called once after a read; the stand-in has no caches to settle, so there is nothing to do. */
    public static void a() {
    }

    /** Module instance name to module name. */
    public Map<String, String> getModuleInsts() { return moduleInsts; }

    /** Cell name to "SITE/BEL". */
    public Map<String, String> getPlacement() { return placement; }

    /** Net name to its PIP names. */
    public Map<String, List<String>> getRouting() { return routing; }

    /** Net name to the node of its partition pin (DFX data). */
    public Map<String, String> getPartitionPins() { return partitionPins; }

    /** Clock net name to the clock region of its root. */
    public Map<String, String> getClockRoots() { return clockRoots; }
}
