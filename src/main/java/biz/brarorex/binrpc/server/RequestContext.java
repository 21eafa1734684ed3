package biz.brarorex.binrpc.server;

import java.net.InetAddress;

/**
 * The client a request comes from.
 */
public class RequestContext {

    private InetAddress _clientAddress;

    public RequestContext(InetAddress clientAddress) {
        _clientAddress = clientAddress;
    }
}
