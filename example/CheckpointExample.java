/*
 * Builds a tiny design in memory, writes it as a checkpoint in a temporary directory and reads it
 * back, printing each section. It then copies that checkpoint with its EDIF swapped for a new file
 * and reads the copy to show the new top cell.
 */
import com.xilinx.rapidwright.design.ConstraintGroup;
import com.xilinx.rapidwright.design.Design;
import com.xilinx.rapidwright.edif.EDIFNetlist;
import unnamed.DesignCheckpoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Writes a small design to a checkpoint, reads it back, and swaps its EDIF. */
public class CheckpointExample {
    /**
     * Both the design's netlist and the replacement file use this EDIF text, and only the top name
     * changes, so the last print shows which EDIF was read.
     */
    static String edif(String top) {
        return "(edif " + top + "\n  (library work (edifLevel 0) (technology (numberDefinition))\n"
                + "    (cell " + top + " (cellType GENERIC) (view netlist (viewType NETLIST) (interface))))\n"
                + "  (design " + top + " (cellRef " + top + " (libraryRef work))))\n";
    }

    public static void main(String[] args) throws Exception {
        Design design = new Design();
        design.setName("counter");
        design.setPartName("xcvu3p-ffvc1517-2-e");
        design.setNetlist(new EDIFNetlist(edif("counter")));
        design.getPlacement().put("count_reg[0]", "SLICE_X0Y0/AFF");
        design.getPlacement().put("count_reg[1]", "SLICE_X0Y0/BFF");
        // Routing maps a net to its PIPs in order, and XDEFWriter stores each PIP as an index into
        // a shared table of device names.
        design.getRouting().put("count[0]", List.of("INT_X0Y0/INT.LOGIC_OUTS_E0->INT_NODE_IMUX_0_INT_OUT0",
                "INT_X0Y0/INT.INT_NODE_IMUX_0_INT_OUT0->BYPASS_E1"));
        design.getXDCConstraints(ConstraintGroup.NORMAL).add("create_clock -period 4.000 [get_ports clk]");

        Path dir = Files.createTempDirectory("dcp-example");
        Path dcp = dir.resolve("counter.dcp");
        DesignCheckpoint.writeDesign(design, dcp, null);

        Design back = DesignCheckpoint.readDesign(dcp, null, false, false, null);
        System.out.println("part:        " + back.getPartName());
        System.out.println("top cell:    " + back.getNetlist().getTopCell());
        System.out.println("placement:   " + back.getPlacement());
        System.out.println("routing:     " + back.getRouting());
        System.out.println("constraints: " + back.getXDCConstraints(ConstraintGroup.NORMAL));
        System.out.println("readPartName: " + DesignCheckpoint.readPartName(dcp));

        Path newEdif = dir.resolve("renamed.edf");
        Files.writeString(newEdif, edif("counter_v2"));
        Path rewritten = dir.resolve("counter_v2.dcp");
        // The first checkpoint stays as it is; the copy goes to counter_v2.dcp with renamed.edf in
        // place of its EDIF.
        DesignCheckpoint.rewriteWithNewEdif(dcp.toString(), newEdif.toString(), rewritten.toString());
        Design swapped = DesignCheckpoint.readDesign(rewritten, null, false, false, null);
        System.out.println("top cell after rewriteWithNewEdif: " + swapped.getNetlist().getTopCell());
    }
}
