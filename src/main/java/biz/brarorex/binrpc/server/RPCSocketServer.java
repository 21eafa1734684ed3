/*
 * Serves RPC over TCP. start binds a ServerSocket on the configured port and runs an accept loop
 * on its own thread, and each accepted connection gets a ClientHandler thread that passes the
 * socket's streams to executeForever. The volatile _running flag is shared by start, stop and the
 * accept loop; stop clears it and closes the socket, which ends the blocking accept and then the
 * loop. Because stop resets _serverSocket to null, the server can be started again.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.IOUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class RPCSocketServer extends RPCServer {

    private int _port;
    /**
     * 120000 ms is two minutes. It is read anew for each accepted socket, so a change applies only
     * to later connections.
     */
    private int _socketTimeoutMillis = 120000;
    /**
     * Null while stopped; start keeps trying to bind until it is set.
     */
    private transient ServerSocket _serverSocket = null;
    private transient volatile boolean _running = false;

    public RPCSocketServer(int port) {
        _port = port;
    }

    /**
     * Client socket timeout.
     * @return Timeout in milliseconds.
     */
    public int getSocketTimeoutMillis() {
        return _socketTimeoutMillis;
    }

    /**
     * Timeout
     * @param socketTimeoutMillis in milliseconds or 0 for no timeout.
     */
    public void setSocketTimeoutMillis(int socketTimeoutMillis) {
        if (socketTimeoutMillis < 0) {
            _socketTimeoutMillis = 0;
        } else {
            _socketTimeoutMillis = socketTimeoutMillis;
        }
    }

    public synchronized void start(boolean daemon) throws IOException {
        if (_running) {
            throw new IllegalStateException("Server is already running.");
        }
        // Allows up to six bind attempts in total, 100 ms apart; the sixth failure rethrows its
        // IOException.
        int retries = 5;
        int tries = 0;
        while (_serverSocket == null) {
            try {
                _serverSocket = new ServerSocket(_port);
            } catch (IOException e) {
                if (tries >= retries) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    // ignore
                }
                tries++;
            }
        }
        _running = true;
        // The thread keeps its own reference, because stop sets the field to null while the loop
        // may still be running.
        final ServerSocket serverSocket = _serverSocket;
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (_running && !serverSocket.isClosed()) {
                    Socket clientSocket = null;
                    try {
                        clientSocket = serverSocket.accept();
                        clientSocket.setSoTimeout(_socketTimeoutMillis);
                        clientSocket.setTcpNoDelay(true);
                        ClientHandler handler = new ClientHandler(clientSocket);
                        handler.start();
                    } catch (Throwable t) {
                        IOUtils.closeQuietly(clientSocket);
                    }
                }

                // Shutdown
                IOUtils.closeQuietly(serverSocket);
            }
        }, "Bin-RPC server port: " + _port);
        // A daemon accept thread does not keep the JVM alive on its own.
        t.setDaemon(daemon);
        t.start();
    }

    public synchronized void stop() {
        _running = false;
        IOUtils.closeQuietly(_serverSocket);
        _serverSocket = null;
    }

    private class ClientHandler extends Thread {
        private Socket _socket;

        public ClientHandler(Socket clientSocket) {
            // Adds the thread's hash code to the client address so that connections can be told
            // apart by thread name.
            setName("Bin-RPC: " + clientSocket.getInetAddress() + "@" + hashCode());
            _socket = clientSocket;
        }

        public void run() {
            try {
                RequestContext ctx = new RequestContext(_socket.getInetAddress());
                executeForever(ctx, _socket.getInputStream(), _socket.getOutputStream());
            } catch (IOException e) {
                // This closes the connection to the client.  Exceptions here are typically socket
                // read timeouts, or the socket has been closed by the client.
                // nothing to do - just eat these
            } catch (Throwable e) {
                // this guards against uncaught exceptions
            } finally {
                // The socket is closed however executeForever ends, whether it returns or throws.
                IOUtils.closeQuietly(_socket);
            }
        }
    }
}
