package biz.brarorex.binrpc.common;

/**
 * Fault raised by a handler on the server, or returned by the server to the client.
 */
public class RPCFault extends Exception {

    private String _code;

    public RPCFault(String code, String message) {
        super(message);
        _code = code;
    }

    public RPCFault(String code, String message, Throwable cause) {
        super(message, cause);
        _code = code;
    }

    public String getCode() {
        return _code;
    }
}
