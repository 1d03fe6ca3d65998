// Stand-in for the vendor's module cache: writes and reads the design's module instances
// (instance name to module name) as the RW_HIER entry.
package com.xilinx.rapidwright.design;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Map;

public class ModuleCache {
    public static void writeDesignHierarchy(Design design, Output out) {
        out.writeInt(design.getModuleInsts().size());
        for (Map.Entry<String, String> e : design.getModuleInsts().entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue());
        }
        // The Output wraps the archive's stream, which stays open
        out.flush();
    }

    public static void readDesignHierarchy(Design design, Input in) {
        for (int i = in.readInt(); i > 0; i--) {
            design.getModuleInsts().put(in.readString(), in.readString());
        }
    }
}
