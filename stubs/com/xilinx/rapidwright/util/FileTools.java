// Stand-in for the vendor's file helpers.
package com.xilinx.rapidwright.util;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class FileTools {
    private static final int BINARY_CHECK_LENGTH = 8192;

    public static ArrayList<String> getLinesFromInputStream(InputStream in) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            ArrayList<String> lines = new ArrayList<>();
            for (String line; (line = br.readLine()) != null; ) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Binary means a control byte other than tab, LF, FF or CR among the first bytes. The stream is
     * left where it was.
     */
    public static boolean isDataBinary(InputStream in) throws IOException {
        in.mark(BINARY_CHECK_LENGTH);
        byte[] head = in.readNBytes(BINARY_CHECK_LENGTH);
        in.reset();
        for (byte b : head) {
            if (b >= 0 && b < 0x20 && b != '\t' && b != '\n' && b != '\f' && b != '\r') {
                return true;
            }
        }
        return false;
    }

    public static boolean isFileBinary(Path path) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            return isDataBinary(in);
        }
    }

    /** "top.dcp" with "_load.tcl" gives "top_load.tcl". */
    public static Path replaceExtension(Path path, String extension) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return path.resolveSibling((dot < 0 ? name : name.substring(0, dot)) + extension);
    }

    public static Output getKryoOutputStreamWithoutDeflater(OutputStream os) {
        return new Output(os);
    }

    public static Input getKryoInputStreamWithoutInflater(InputStream in) {
        return new Input(in);
    }

    public static String getUniqueProcessAndHostID() {
        try {
            return ProcessHandle.current().pid() + "_" + InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean deleteFile(String path) {
        try {
            return Files.deleteIfExists(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void renameFile(String from, String to) {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
