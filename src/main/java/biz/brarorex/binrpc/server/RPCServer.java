package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves calls from a stream through the handlers registered on this dispatcher.
 */
public class RPCServer extends Dispatcher {

    /**
     * Reads calls and writes their replies or faults until the input ends or an I/O error occurs.
     */
    public void executeForever(RequestContext context, InputStream is, OutputStream os) throws IOException {
        Deserializer deserializer = new Deserializer(is);
        Serializer serializer = new Serializer(os);
        while (true) {
            Call call = deserializer.readCall();
            try {
                serializer.writeReply(execute(call.getMethod(), call.getArgs()));
            } catch (RPCFault fault) {
                serializer.writeFaultReply(fault);
            }
            serializer.flush();
        }
    }
}
