package unnamed;

import com.xilinx.rapidwright.design.Design;
import com.xilinx.rapidwright.design.c;
import com.xilinx.rapidwright.tests.CodePerfTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the sections of the XDEF and PhysDB entries into a design. Routes are kept here until
 * applyRouting, so that they are attached only once the placement is complete.
 */
public class DataMoverReader {
    private final Map<String, List<String>> routes = new LinkedHashMap<>();

    private static void readNames(InputStream in, ArchiveReader reader, List<String> names) throws IOException {
        for (int i = reader.readInt(in); i > 0; i--) {
            names.add(reader.readString(in));
        }
    }

    /** Reads a count, then that many pairs of indices: a key into keys and a value into values. */
    private static void readPairs(InputStream in, ArchiveReader reader, List<String> keys,
            List<String> values, Map<String, String> into) throws IOException {
        for (int i = reader.readInt(in); i > 0; i--) {
            String key = keys.get(reader.readInt(in));
            into.put(key, values.get(reader.readInt(in)));
        }
    }

    public void readNetlistNameStore(InputStream in, ArchiveReader reader, PhysDBCache cache) throws IOException {
        readNames(in, reader, cache.netlistNames);
    }

    public void readDeviceNameStore(InputStream in, ArchiveReader reader, PhysDBCache cache) throws IOException {
        readNames(in, reader, cache.deviceNames);
    }

    /** The device header: archive signature, archive version, device name, package name. */
    public void readDeviceData(InputStream in, ArchiveReader reader, c deviceData) throws IOException {
        deviceData.a(reader.readString(in));
        deviceData.a(reader.readInt(in));
        deviceData.d(reader.readString(in));
        deviceData.e(reader.readString(in));
    }

    public void readPlacement(InputStream in, ArchiveReader reader, PhysDBCache cache, Design design) throws IOException {
        readPairs(in, reader, cache.netlistNames, cache.deviceNames, design.getPlacement());
    }

    public void readDFXData(InputStream in, ArchiveReader reader, Design design, PhysDBCache cache) throws IOException {
        readPairs(in, reader, cache.netlistNames, cache.deviceNames, design.getPartitionPins());
    }

    public void readClockData(InputStream in, ArchiveReader reader, Design design, PhysDBCache cache) throws IOException {
        readPairs(in, reader, cache.netlistNames, cache.deviceNames, design.getClockRoots());
    }

    /** Reads count routes, each a net index and its PIP indices, and keeps them for applyRouting. */
    public void readRouting(InputStream in, ArchiveReader reader, Design design, PhysDBCache cache,
            int count) throws IOException {
        for (int i = 0; i < count; i++) {
            String net = cache.netlistNames.get(reader.readInt(in));
            List<String> pips = new ArrayList<>();
            for (int m = reader.readInt(in); m > 0; m--) {
                pips.add(cache.deviceNames.get(reader.readInt(in)));
            }
            routes.put(net, pips);
        }
    }

    public void applyRouting(Design design) {
        design.getRouting().putAll(routes);
    }

    /** An XDEF entry: netlist names, device names, placement, route header, routes. */
    public void readXDEF(Design design, InputStream in, CodePerfTracker tracker) throws IOException {
        tracker.start("Read XDEF");
        ArchiveReader reader = new ArchiveReader();
        PhysDBCache cache = new PhysDBCache();
        readNetlistNameStore(in, reader, cache);
        readDeviceNameStore(in, reader, cache);
        readPlacement(in, reader, cache, design);
        PhysDBMessages.RouteHeader header = reader.readMessage(in,
                PhysDBMessages.RouteHeader.defaultInstance());
        readRouting(in, reader, design, cache, header.getCount());
        applyRouting(design);
        tracker.stop();
    }
}
