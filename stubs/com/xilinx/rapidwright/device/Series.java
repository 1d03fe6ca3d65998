// Stand-in for the vendor's device family enum.
package com.xilinx.rapidwright.device;

public enum Series {
    UltraScalePlus, Versal
}
