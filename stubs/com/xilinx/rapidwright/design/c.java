// Stand-in for the vendor's device data record: each setter keeps its value in a field named for
// what DesignCheckpoint.buildDeviceData passes it.
package com.xilinx.rapidwright.design;

public class c {
    public int version;
    public String signature;
    public long aLong;
    public boolean aFlag;
    public String[] tilePairNames;
    public int[] sourcePatternTypes;
    public Integer aInteger;
    public int bInt;
    public long bLong;
    public int[] intWireTypes;
    public String[] wireTypeNames;
    public String toolVersion;
    public Integer bInteger;
    public int[] sinkWireTypes;
    public int cInt;
    public String cString;
    public long cLong;
    public String deviceName;
    public int dInt;
    public int tilePairCount;
    public String packageName;
    public int tilePairCount2;
    public int gInt;

    public void a(int v) { version = v; }
    public void a(String v) { signature = v; }
    public void a(long v) { aLong = v; }
    public void a(boolean v) { aFlag = v; }
    public void a(String[] v) { tilePairNames = v; }
    public void a(int[] v) { sourcePatternTypes = v; }
    public void a(Integer v) { aInteger = v; }
    public void b(int v) { bInt = v; }
    public void b(long v) { bLong = v; }
    public void b(int[] v) { intWireTypes = v; }
    public void b(String[] v) { wireTypeNames = v; }
    public void b(String v) { toolVersion = v; }
    public void b(Integer v) { bInteger = v; }
    public void c(int[] v) { sinkWireTypes = v; }
    public void c(int v) { cInt = v; }
    public void c(String v) { cString = v; }
    public void c(long v) { cLong = v; }
    public void d(String v) { deviceName = v; }
    public void d(int v) { dInt = v; }
    public void e(int v) { tilePairCount = v; }
    public void e(String v) { packageName = v; }
    public void f(int v) { tilePairCount2 = v; }
    public void g(int v) { gInt = v; }
}
