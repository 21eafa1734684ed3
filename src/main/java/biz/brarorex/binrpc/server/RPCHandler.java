package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Vector;

/**
 * Executes a remote method call.
 */
public interface RPCHandler {

    Object execute(String methodName, Vector args) throws RPCFault;
}
