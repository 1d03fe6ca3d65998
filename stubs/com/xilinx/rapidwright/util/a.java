// Stand-in for the vendor's precompressed entry data: raw deflate bytes (no zlib header) to read,
// with a the CRC-32 of the uncompressed bytes, b the compressed size and c the uncompressed size.
package com.xilinx.rapidwright.util;

import java.io.ByteArrayInputStream;

public class a extends ByteArrayInputStream {
    public long a;
    public long b;
    public long c;

    a(byte[] compressed, long crc, long uncompressedSize) {
        super(compressed);
        a = crc;
        b = compressed.length;
        c = uncompressedSize;
    }
}
