// Stand-in for the vendor's FPGA device: its wire type names and tile pairs come from
// <device>.txt in the folder named by system property device.dir (default stubs/devices). The
// first line lists the wire type names, each further line is one tile pair:
// NAME intWireType sinkWireType. With no file the device has neither.
package com.xilinx.rapidwright.device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class Device {
    private String[] wireTypeNames = new String[0];
    private j[] tilePairs = new j[0];

    public static Device getDevice(Part part) {
        Device device = new Device();
        Path file = Paths.get(System.getProperty("device.dir", "stubs/devices"), part.getDevice() + ".txt");
        if (!Files.exists(file)) {
            return device;
        }
        try {
            List<String> lines = Files.readAllLines(file);
            device.wireTypeNames = lines.get(0).trim().split("\\s+");
            device.tilePairs = new j[lines.size() - 1];
            for (int i = 1; i < lines.size(); i++) {
                String[] f = lines.get(i).trim().split("\\s+");
                device.tilePairs[i - 1] = new j(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return device;
    }

    public j[] a_7() { return tilePairs; }

    public String[] a_8() { return wireTypeNames; }
}
