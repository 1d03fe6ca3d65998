// Stand-in for the vendor's EDIF reader and writer: the netlist is the EDIF text itself.
package com.xilinx.rapidwright.edif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class EDIFTools {
    public static EDIFNetlist loadEDIFStream(InputStream in, long size) throws IOException {
        return new EDIFNetlist(new String(in.readAllBytes()));
    }

    public static EDIFNetlist readEdifFile(Path edif) throws IOException {
        return new EDIFNetlist(Files.readString(edif));
    }

    /** Writes the text and flushes; the stream stays open. */
    public static void writeEDIFFile(OutputStream os, Path dcpPath, EDIFNetlist netlist, String partName) {
        try {
            os.write(netlist.text.getBytes());
            os.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
