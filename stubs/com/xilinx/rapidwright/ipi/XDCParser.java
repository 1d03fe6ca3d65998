// Stand-in for the vendor's XDC writer: one constraint a line.
package com.xilinx.rapidwright.ipi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class XDCParser {
    public static void writeXDC(List<String> constraints, OutputStream os) throws IOException {
        for (String line : constraints) {
            os.write((line + "\n").getBytes());
        }
        os.flush();
    }
}
