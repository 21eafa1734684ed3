package biz.brarorex.binrpc.common;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A call as read from the stream: method name, arguments and headers.
 */
public class Call {

    private String _method;
    private Vector _args;
    private Hashtable _headers;

    public Call(String method, Vector args, Hashtable headers) {
        _method = method;
        _args = args;
        _headers = headers;
    }

    public String getMethod() {
        return _method;
    }

    public Vector getArgs() {
        return _args;
    }

    /**
     * @return the call's headers, or null when it has none
     */
    public Hashtable getHeaders() {
        return _headers;
    }
}
