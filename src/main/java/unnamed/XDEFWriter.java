/*
 * Writes a design's placement and routing as one entry in the layout that DataMoverReader.readXDEF
 * reads back. A first pass over placement and routing gives every cell, net, site and PIP name an
 * index in first-seen order. The write pass then emits both name tables before any record, because
 * each placement and routing record holds only indices into those tables.
 */
package unnamed;

import com.xilinx.rapidwright.design.Design;
import com.xilinx.rapidwright.tests.CodePerfTracker;
import com.xilinx.rapidwright.util.a;
import com.xilinx.rapidwright.util.b;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a design's placement and routing as an XDEF entry: netlist names, device names,
 * placement, route header, routes (the encoding that DataMoverReader reads).
 */
public class XDEFWriter {

    /**
     * computeIfAbsent reads the map's size before the insert and uses it as the new index, so
     * names get 0, 1, 2 in the order first seen; a name seen again keeps its first index.
     */
    private static int index(Map<String, Integer> names, String name) {
        return names.computeIfAbsent(name, n -> names.size());
    }

    private static void writeNames(DataOutputStream out, Map<String, Integer> names) throws IOException {
        out.writeInt(names.size());
        for (String name : names.keySet()) {
            out.writeUTF(name);
        }
    }

    /** Returns the entry precompressed, with its CRC and sizes. */
    public static a writeXDEF(Design design, CodePerfTracker t) {
        // Each name once, in first-seen order
        Map<String, Integer> netlistNames = new LinkedHashMap<>();
        Map<String, Integer> deviceNames = new LinkedHashMap<>();
        design.getPlacement().forEach((cell, site) -> {
            index(netlistNames, cell);
            index(deviceNames, site);
        });
        design.getRouting().forEach((net, pips) -> {
            index(netlistNames, net);
            pips.forEach(pip -> index(deviceNames, pip));
        });
        return b.a(os -> {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
                writeNames(out, netlistNames);
                writeNames(out, deviceNames);
                out.writeInt(design.getPlacement().size());
                for (Map.Entry<String, String> e : design.getPlacement().entrySet()) {
                    out.writeInt(netlistNames.get(e.getKey()));
                    out.writeInt(deviceNames.get(e.getValue()));
                }
                // readXDEF decodes this count as the route header, and readRouting loops over that
                // many routes.
                out.writeInt(design.getRouting().size());
                for (Map.Entry<String, List<String>> e : design.getRouting().entrySet()) {
                    out.writeInt(netlistNames.get(e.getKey()));
                    out.writeInt(e.getValue().size());
                    for (String pip : e.getValue()) {
                        out.writeInt(deviceNames.get(pip));
                    }
                }
                // The flush is required because the buffered stream is never closed here, so any
                // bytes still in its buffer would be missing from the entry.
                out.flush();
            } catch (IOException e) {
                // The writer lambda cannot throw a checked exception, so the IOException leaves it
                // wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }
}
