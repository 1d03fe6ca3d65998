// Stand-in for the vendor's precompressor: runs a producer into a raw deflater that also counts
// and checksums what it is given.
package com.xilinx.rapidwright.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class b {
    public static a a(Consumer<OutputStream> producer) {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        DeflaterOutputStream dos = new DeflaterOutputStream(compressed, deflater);
        CheckedOutputStream cos = new CheckedOutputStream(dos, new CRC32());
        producer.accept(cos);
        try {
            dos.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long size = deflater.getBytesRead();
        deflater.end();
        return new a(compressed.toByteArray(), cos.getChecksum().getValue(), size);
    }
}
