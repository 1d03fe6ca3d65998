// Stand-in for the vendor's RTL stub generator: writes a port-less Verilog or VHDL stub of the
// netlist's top cell.
package com.xilinx.rapidwright.design;

import java.io.IOException;
import java.io.OutputStream;

public class RTLStubGenerator {
    public static void createVerilogStub(Design design, OutputStream os) throws IOException {
        String top = design.getNetlist().getTopCell();
        os.write(("module " + top + "();\nendmodule\n").getBytes());
        os.flush();
    }

    public static void createVHDLStub(Design design, OutputStream os) throws IOException {
        String top = design.getNetlist().getTopCell();
        os.write(("entity " + top + " is\nend " + top + ";\n\narchitecture stub of " + top
                + " is\nbegin\nend stub;\n").getBytes());
        os.flush();
    }
}
