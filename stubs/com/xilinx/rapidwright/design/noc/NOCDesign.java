// Stand-in for the vendor's NoC design: keeps the NoC traffic specification (NTS) and connection
// results (NCR) as the bytes read, and writes them back unchanged.
package com.xilinx.rapidwright.design.noc;

import com.xilinx.rapidwright.design.Design;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NOCDesign {
    private byte[] nts;
    private byte[] ncr;

    public NOCDesign(Design design) {
    }

    public void a(InputStream in) throws IOException { nts = in.readAllBytes(); }

    public void b(InputStream in) throws IOException { ncr = in.readAllBytes(); }

    public void a(OutputStream os) throws IOException { os.write(nts); os.flush(); }

    public void b(OutputStream os) throws IOException { os.write(ncr); os.flush(); }

    public boolean isRouted() { return ncr != null; }
}
