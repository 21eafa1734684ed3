package biz.brarorex.binrpc.common;

import java.io.IOException;

/**
 * Malformed input on the stream.
 */
public class RPCProtocolException extends IOException {

    public RPCProtocolException(String message) {
        super(message);
    }
}
