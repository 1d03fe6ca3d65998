// Stand-in for the vendor's constraint group enum: the order in which XDC files apply.
package com.xilinx.rapidwright.design;

public enum ConstraintGroup {
    EARLY, NORMAL, IN_CONTEXT, LATE, BOARD
}
