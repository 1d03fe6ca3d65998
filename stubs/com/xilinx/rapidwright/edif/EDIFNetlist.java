// Stand-in for the vendor's EDIF netlist: holds the EDIF text as read, with no cell model.
package com.xilinx.rapidwright.edif;

import com.xilinx.rapidwright.device.Device;
import com.xilinx.rapidwright.device.Series;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EDIFNetlist {
    private static final Pattern TOP = Pattern.compile("\\(design\\s+\\S+\\s+\\(cellRef\\s+([^\\s()]+)");

    final String text;
    private Path tclLoadEncryptedCells;
    private Device device;

    public EDIFNetlist(String text) {
        this.text = text;
    }

    /** The cell that the text's design names, null where none. */
    public String getTopCell() {
        Matcher m = TOP.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Keeps the path; the stand-in loads no encrypted cells. */
    public void addTclLoadEncryptedCells(Path loadTcl) {
        tclLoadEncryptedCells = loadTcl;
    }

    public Path getTclLoadEncryptedCells() { return tclLoadEncryptedCells; }

    /** A text netlist has no macros to expand. */
    public void expandMacroUnisims(Series series) {
    }

    /** A text netlist has no macros to collapse. */
    public void collapseMacroUnisims(Series series) {
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
