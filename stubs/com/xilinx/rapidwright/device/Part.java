// Stand-in for the vendor's part: the fields of a part name such as xcvu3p-ffvc1517-2-e.
package com.xilinx.rapidwright.device;

public class Part {
    private final String[] fields;

    public Part(String name) {
        fields = name.split("-");
    }

    public String getDevice() { return fields[0]; }

    public String getPkg() { return fields[1]; }

    public boolean isVersal() {
        return getDevice().startsWith("xcv") && !getDevice().startsWith("xcvu");
    }

    public Series getSeries() { return isVersal() ? Series.Versal : Series.UltraScalePlus; }
}
