/*
 * Starts a server with a Calculator under the alias "calc", calls three of its methods through a
 * client using "alias.method" names, and shows a failed call arriving as an RPCFault. Arguments go
 * either as a Vector or as an Object[], one element per parameter. The finally block closes the
 * client and stops the server even when a call throws.
 */
import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCSocketServer;

import java.util.Vector;

/**
 * Starts a server on a loopback port, calls a plain object's methods through a client, and stops.
 * Run after the build: java -cp target/classes example/Example.java
 */
@SuppressWarnings("unchecked")
public class Example {

    /**
     * The handler: a plain object whose public methods become remote methods.
     */
    public static class Calculator {
        public int add(int a, int b) {
            return a + b;
        }

        public String greet(String name) {
            return "Hello, " + name;
        }

        /**
         * Walks from the last index down to 0, so [a, b, c] gives [c, b, a], and an empty Vector
         * gives an empty one.
         */
        public Vector reverse(Vector items) {
            Vector reversed = new Vector();
            for (int i = items.size() - 1; i >= 0; i--) {
                reversed.add(items.get(i));
            }
            return reversed;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 9099;
        RPCSocketServer server = new RPCSocketServer(port);
        server.addHandler("calc", new Calculator());
        server.start(true);

        RPCSocketClient client = new RPCSocketClient("127.0.0.1", port);
        try {
            Vector addArgs = new Vector();
            addArgs.add(2);
            addArgs.add(3);
            System.out.println("calc.add(2, 3) = " + client.execute("calc.add", addArgs));
            System.out.println("calc.greet(\"world\") = " + client.execute("calc.greet", new Object[] {"world"}));
            System.out.println("calc.reverse([a, b, c]) = "
                    + client.execute("calc.reverse", new Object[] {new Object[] {"a", "b", "c"}}));
            try {
                // Calculator has no divide method, so this call fails and only the fault's code
                // and message are printed.
                client.execute("calc.divide", new Object[] {1, 0});
            } catch (RPCFault fault) {
                System.out.println("calc.divide: fault " + fault.getCode() + ": " + fault.getMessage());
            }
        } finally {
            client.close();
            server.stop();
        }
    }
}
