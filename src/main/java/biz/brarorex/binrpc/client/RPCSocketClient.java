package biz.brarorex.binrpc.client;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.IOUtils;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public class RPCSocketClient {

    private String _host;
    private int _port;
    private int _timeoutMillis;

    private boolean _keepAlive;

    private Socket _socket;
    private InputStream _is;
    private OutputStream _os;
    private Serializer _serializer;
    private Deserializer _deserializer;

    /**
     * Creates a client for the given host and port.
     */
    public RPCSocketClient(String host, int port) {
        _host = host;
        _port = port;

        _keepAlive = true;
        _timeoutMillis = 30000;     // 30 sec
    }

    public int getTimeoutMillis() {
        return _timeoutMillis;
    }

    /**
     * Sets the time-out.
     *
     * @param timeoutMillis time-out in milliseconds
     */
    public void setTimeoutMillis(int timeoutMillis) {
        _timeoutMillis = timeoutMillis;
    }

    public boolean isKeepAlive() {
        return _keepAlive;
    }

    /**
     * Enables or disables persistent client connection.
     *
     * @param keepAlive if true, connection is persistent
     */
    public void setKeepAlive(boolean keepAlive) {
        _keepAlive = keepAlive;
    }

    /**
     * Issues RPC call.
     *
     * @param method Remote method name
     * @param args   Vector of arguments for the remote method
     * @return remote method's return value
     * @throws IOException communication error
     * @throws RPCFault    fault returned by the server
     */
    public synchronized Object execute(String method, Vector args) throws IOException, RPCFault {
        return doExecute(method, args);
    }

    /**
     * Issues RPC call.
     *
     * @param method Remote method name
     * @param args   java.lang.Object[] of arguments for the remote
     *               method
     * @return remote method's return value
     * @throws IOException communication error
     * @throws RPCFault    fault returned by the server
     */
    public synchronized Object execute(String method, Object[] args)
            throws IOException, RPCFault {
        return doExecute(method, args);
    }

    /**
     * Closes the connection if open and resets it.
     */
    public void close() {
        // don't want to block the calling thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (RPCSocketClient.this) {
                    closeAndCleanup();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    ///////////////////// private implementation ///////////////////////

    /**
     * Performs RPC call to the server; the connection is closed afterwards unless keep-alive is enabled.
     *
     * @param method method name
     * @param args   either java.lang.Object[] object or Vector object with arguments.
     */
    private Object doExecute(String method, Object args)
            throws IOException, RPCFault {
        final long startTime = System.currentTimeMillis();

        ensureConnected();
        boolean sentRequest = false;
        try {
            sendRequest(method, args);
            sentRequest = true;
        }
        catch (IOException e) {

            final long duration = System.currentTimeMillis() - startTime;
            if (_keepAlive && duration + 500 < _timeoutMillis) {
                // the connection, previously kept alive, was probably closed by the server, let's retry the call once more.
                closeAndCleanup();

                ensureConnected();
                sendRequest(method, args);
                sentRequest = true;
            }
            else {
                throw e;
            }
        }

        finally {
            if (!sentRequest) {
                closeAndCleanup();
            }
        }

        boolean closeConnection = !_keepAlive;
        try {
            return _deserializer.readReply();
        }

        catch (RPCFault rpcFault) {
            // fault returned from the server
            throw rpcFault;
        }
        catch (final IOException t) {
            // close the connection if IO error happens
            closeConnection = true;
            throw t;
        }
        catch (final RuntimeException t) {
            // close the connection if runtime exception happens
            closeConnection = true;
            throw t;
        }
        finally {
            if (closeConnection) {
                closeAndCleanup();
            }
        }
    }

    /**
     * Sends the request to the remote server.
     *
     * @param method method name
     * @param args   either java.lang.Object[] or Vector object with parameter(s) for the remote call.
     * @throws IOException if I/O error occurred.
     */
    private void sendRequest(String method, Object args) throws IOException {
        if (args == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        if (args instanceof Vector) {
            _serializer.call(method, (Vector) args);
        }
        else if (args instanceof Object[]) {
            _serializer.call(method, (Object[]) args);
        }
        else {
            throw new IllegalArgumentException(
                    "Invalid type for arguments, must be Vector or Object[].");
        }
        _os.flush();

        if (_is.markSupported()) {
            _is.mark(1);
            int b = _is.read();
            if (b < 0) {
                throw new IOException("Server closed the connection.");
            }
            _is.reset();
        }
    }

    /**
     * Creates a connection to the RPC server if there is no existing connection.
     *
     * @throws IOException if I/O error occurred.
     */
    private void ensureConnected() throws IOException {

        if (_socket == null) {
            _socket = new Socket();
            try {
                _socket.connect(new InetSocketAddress(_host, _port), _timeoutMillis);
            } catch (IOException e) {
                closeAndCleanup();
                throw e;
            }
            _socket.setSoTimeout(_timeoutMillis);

            _is = new BufferedInputStream(_socket.getInputStream());
            _os = new BufferedOutputStream(_socket.getOutputStream());
            _serializer = new Serializer(_os);
            _deserializer = new Deserializer(_is);
        }
    }

    /**
     * Closes and releases the server resources.
     */
    private void closeAndCleanup() {
        IOUtils.closeQuietly(_is);
        IOUtils.closeQuietly(_os);

        IOUtils.closeQuietly(_socket);
        _socket = null;
        _os = null;
        _is = null;
        _serializer = null;
        _deserializer = null;
    }

}
