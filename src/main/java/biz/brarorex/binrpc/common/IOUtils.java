package biz.brarorex.binrpc.common;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes a stream or socket, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
