// Stand-in for the vendor's design tool, which cannot run here: it writes a readable EDIF of a
// checkpoint whose top is an empty cell named by the checkpoint's dcp.xml.
package com.xilinx.rapidwright.design;

import com.xilinx.rapidwright.util.FileTools;
import unnamed.DesignCheckpoint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DesignTools {
    public static Path generateReadableEDIF(Path dcp, Path edif) {
        Design design = new Design();
        DesignCheckpoint.loadContents(design, dcp);
        String top = design.getName();
        if (top == null) {
            throw new RuntimeException("No top cell named by " + dcp);
        }
        Path out = edif != null ? edif : FileTools.replaceExtension(dcp, ".edf");
        try {
            Files.writeString(out, "(edif " + top + "\n"
                    + "  (library work (edifLevel 0) (technology (numberDefinition))\n"
                    + "    (cell " + top + " (cellType GENERIC) (view netlist (viewType NETLIST) (interface))))\n"
                    + "  (design " + top + " (cellRef " + top + " (libraryRef work))))\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
