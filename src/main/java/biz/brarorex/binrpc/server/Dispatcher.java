package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes "alias.method" to the handler registered under alias.
 */
public class Dispatcher implements RPCHandler {

    private Hashtable _handlers = new Hashtable(); // Hashtable<[alias: String],[handler: RPCHandler]>

    /**
     * Add a handler.
     *
     * Supports two variations: passing a handler that implements <code>RPCHandler</code>, <br>
     * or passing an object in which case a <code>MethodInvoker</code> does method lookup via reflection at call-time.
     *
     * @param name name to use in remote invocations
     * @param handler genuine <code>RPCHandler</code> instance, or a target instance for reflection.
     */
    public void addHandler(String name, Object handler) {
        if (name == null || handler == null) {
            throw new IllegalArgumentException("name or handler cannot be null");
        }
        if (handler instanceof RPCHandler) {
            // Registering a name again replaces the earlier handler.
            _handlers.put(name, handler);
        } else {
            _handlers.put(name, new MethodInvoker(handler));
        }
    }

    public Object execute(String methodName, Vector args) throws RPCFault {
        // The last dot splits the name, so an alias may itself contain dots: "a.b.c" gives alias
        // "a.b" and method "c". An index below 1 rejects names with no dot or a leading dot.
        // "obj." passes an empty method name on to the handler.
        int dotIndex = methodName.lastIndexOf('.');
        if (dotIndex < 1) {
            throw new RPCFault("PROTOCOL", "Method name must be in the format of [object].[methodname]");
        }
        String objAlias = methodName.substring(0, dotIndex);
        methodName = methodName.substring(dotIndex + 1);
        RPCHandler handler = (RPCHandler) _handlers.get(objAlias);
        if (handler == null) {
            throw new RPCFault("UNKNOWN_METHOD", "No object named: " + objAlias);
        }

        return handler.execute(methodName, args);
    }
}
