// Stand-in for the vendor's tile pair: its name and its int and sink wire types.
package com.xilinx.rapidwright.device;

public class j {
    private final String name;
    private final int intWireType;
    private final int sinkWireType;

    j(String name, int intWireType, int sinkWireType) {
        this.name = name;
        this.intWireType = intWireType;
        this.sinkWireType = sinkWireType;
    }

    public String a() { return name; }

    public int a_10() { return intWireType; }

    public int e_3() { return sinkWireType; }
}
