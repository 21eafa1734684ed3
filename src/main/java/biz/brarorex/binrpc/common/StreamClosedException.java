package biz.brarorex.binrpc.common;

import java.io.IOException;

/**
 * The input ended before the expected data was read.
 */
public class StreamClosedException extends IOException {

    public StreamClosedException(String message) {
        super(message);
    }
}
