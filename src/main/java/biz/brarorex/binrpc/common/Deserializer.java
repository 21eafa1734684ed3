package biz.brarorex.binrpc.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parsing of the binary HTTP-RPC protocol.
 */
public class Deserializer {

    private InputStream _is;
    private int _peek = -1;

    private StringBuffer _sbuffer = new StringBuffer();
    private char[] _charBuffer = new char[100];
    byte[] _byteBuffer = new byte[_charBuffer.length];

    /**
     * Creates new binary <code>Deserializer</code> reading from the given stream.
     *
     * @see #setInputStream(java.io.InputStream)
     */
    public Deserializer(InputStream is) {
        setInputStream(is);
    }

    /**
     * Initializes (or re-initializes) this deserializer with new input stream.
     *
     * @param is new input stream to read
     */
    public void setInputStream(InputStream is) {
        if (is instanceof BufferedInputStream) {
            _is = is;
        }
        else {
            _is = new BufferedInputStream(is);
        }
        _peek = -1;
    }

    /**
     * Reads call from the stream.
     *
     * @return new <code>Call</code> instance
     * @loads client->server
     */
    public Call readCall()
            throws IOException {
        readExpect('c', "call");
        int verMajor = readInput();
        int verMinor = readInput();

        if (verMajor != 1 || verMinor != 0) {
            throw error("Unexpected protocol version: " + verMajor + "." + verMinor);
        }

        Hashtable headers = null;
        if (peek() == 'H') {
            headers = new Hashtable();
            do {
                String name = readHeader();
                Object value = readObject();
                headers.put(name, value);
            }
            while (peek() == 'H');
        }
        String method = readMethod();
        Vector args = new Vector();
        while (peek() != 'z') {
            args.addElement(readObject());
        }
        Call call = new Call(method, args, headers);
        readExpect('z', "end-of-call");
        return call;
    }

    /**
     * Reads method name from the stream.
     *
     * @loads client->server
     */
    public String readMethod() throws IOException {
        readExpect('m', "method");
        return readShortString();
    }

    /**
     * Reads a single HTTP header from RPC call.
     *
     * @loads client->server
     */
    public String readHeader() throws IOException {
        readExpect('H', "header");
        return readShortString();
    }

    /**
     * Reads reply or fault from the stream.
     *
     * @loads server->client
     */
    public Object readReply() throws IOException, RPCFault {
        readExpect('r', "reply");
        int verMajor = readInput();
        int verMinor = readInput();

        if (verMajor != 1 || verMinor != 0) {
            throw error("Unexpected protocol version: " + verMajor + "." + verMinor);
        }

        if (peek() == 'f') {
            RPCFault fault = readFault();
            readExpect('z', "end-of-reply");
            throw fault;
        }
        else {
            Object result = readObject();
            readExpect('z', "end-of-reply");
            return result;
        }
    }

    /**
     * Reads fault from the stream.
     *
     * @loads server->client
     */
    public RPCFault readFault() throws IOException {
        readExpect('f', "fault");
        String code = "";
        String message = "";
        while (peek() != 'z') {
            Object key = readObject();
            Object value = readObject();
            if (key == null || value == null) {
                continue;
            }
            if (key.equals("code")) {
                code = (String) value;
            }
            else if (key.equals("message")) {
                message = (String) value;
            }
        }
        readExpect('z', "end-of-fault");
        return new RPCFault(code, message);
    }

    /**
     * Reads List from the stream.
     *
     * @loads client->server
     */
    public Vector readList()
            throws IOException {
        readExpect('V', "list");
        Vector v;
        int tag = peek();
        if (tag == 'l') {
            tag = read();
            int len = parseInt();
            if (len < 0) {
                throw error("list length is negative:" + len);
            }
            // the declared length is not relied upon for sizing; the list grows as elements arrive
            v = new Vector();
        }
        else {
            v = new Vector();
        }
        while (peek() != 'z') {
            v.addElement(readObject());
        }
        readExpect('z', "end-of-list");
        return v;
    }

    /**
     * Reads Map from the stream.
     *
     * @loads client->server
     */
    public Hashtable readMap()
            throws IOException {
        readExpect('M', "map");
        Hashtable map = new Hashtable();
        while (peek() != 'z') {
            Object key = readObject();
            Object value = readObject();
            map.put(key, value);
        }
        readExpect('z', "end-of-map");
        return map;
    }

    /**
     * Reads the next element from the stream.
     *
     * @loads client->server, server->client
     */
    public Object readObject()
            throws IOException {
        int tag = read();
        switch (tag) {
            case 'I':
                return new Integer(parseInt());
            case 'D':
                return new Double(parseDouble());
            case 'T':
                return Boolean.TRUE;
            case 'F':
                return Boolean.FALSE;
            case 'd':
                return new Date(parseLong());
            case 'S':
            case 's':
                _peek = tag;
                return readString();
            case 'V':
                _peek = tag;
                return readList();
            case 'M':
                _peek = tag;
                return readMap();
            default:
                _is.read(_byteBuffer, 0, Math.min(_is.available(), Math.min(200, _byteBuffer.length)));
                throw error("Unknown object type: " + tag);
        }
    }

    /**
     * Reads exactly the <code>int<code> value from the stream.
     *
     * @loads client->server, server->client
     */
    public int readInt()
            throws IOException {
        int tag = read();
        if (tag != 'I') {
            throw errorExpected("int", tag);
        }
        return parseInt();
    }

    /**
     * Reads exactly the <code>double</code> value from the stream. All java numeric values
     * can be mapped to double without any loss of precision if they are not greater than 2^53.
     *
     * @loads client->server, server->client
     */
    public double readDouble()
            throws IOException {
        int tag = read();
        if (tag != 'D') {
            throw errorExpected("double", tag);
        }
        return parseDouble();
    }

    /**
     * Reads boolean from the stream.
     *
     * @loads client->server, server->client
     */
    public boolean readBoolean()
            throws IOException {
        int tag = read();
        if (tag == 'T') {
            return true;
        }
        if (tag == 'F') {
            return false;
        }
        throw errorExpected("boolean", tag);
    }

    /**
     * Reads exactly the <code>Date<code> value from the stream.
     *
     * @loads client->server, server->client
     */
    public Date readDate()
            throws IOException {
        int tag = read();
        if (tag != 'd') {
            throw errorExpected("date", tag);
        }
        return new Date(parseLong());
    }

    /**
     * Reads UTF-encoded string from the stream.
     *
     * @loads client->server, server->client
     */
    public String readString()
            throws IOException {
        int tag = read();
        if (tag == 'S') {
            return readShortString();
        }
        if (tag == 's') {
            _peek = tag;
            return readLongString();
        }

        throw errorExpected("string", tag);
    }

    /**
     * Read binary encoded int.
     */
    private int parseInt() throws IOException {
        int b32 = read();
        int b24 = readInput();
        int b16 = readInput();
        int b8 = readInput();
        return (b32 << 24) + (b24 << 16) + (b16 << 8) + b8;
    }

    /**
     * Read binary encoded long.
     */
    private long parseLong() throws IOException {
        long b64 = read();
        long b56 = readInput();
        long b48 = readInput();
        long b40 = readInput();
        long b32 = readInput();
        long b24 = readInput();
        long b16 = readInput();
        long b8 = readInput();
        return(b64 << 56)+(b56 << 48)+(b48 << 40)+(b40 << 32)+(b32 << 24)+
                (b24 << 16)+(b16 << 8)+b8;
    }

    /**
     * Read binary encoded double.
     */
    private double parseDouble() throws IOException {
        long b64 = read();
        long b56 = readInput();
        long b48 = readInput();
        long b40 = readInput();
        long b32 = readInput();
        long b24 = readInput();
        long b16 = readInput();
        long b8 = readInput();
        long bits = (b64 << 56)+(b56 << 48)+(b48 << 40)+(b40 << 32)+(b32 << 24)+
                (b24 << 16)+(b16 << 8)+b8;
        return Double.longBitsToDouble(bits);
    }

    /**
     * Reads short string from the input. At most 65535 characters of string length can be read.
     *
     * @return read String object.
     * @throws IOException if I/O error occurred.
     */
    private String readShortString() throws IOException {
        final int len = (readInput() << 8) + readInput();
        final int stringLength = readStringChunk(len);
        return new String(_charBuffer, 0, stringLength);
    }

    /**
     * reads UTF-8 encoded string chunk
     *
     * @param len string length in code points.
     * @return actual number of characters in the string.
     */
    private int readStringChunk(final int len) throws IOException {
        if (len * 2 > _charBuffer.length) {
            _charBuffer = new char[len * 2];
        }

        if (len * 4 > _byteBuffer.length) {
            _byteBuffer = new byte[len * 4];
        }

        int codepoints;
        int javaChars;
        int read;
        int i;
        int ch;
        int ch1;
        int ch2;
        byte[] buffer = _byteBuffer;
        read = 0;
        codepoints = 0;
        javaChars = 0;
        while (codepoints < len) {
            read = _is.read(buffer, 0, len - codepoints);

            if (read < 0) {
                throw new StreamClosedException("End of input reached. Remote connection closed.");
            }

            for (i = 0; i < read; i++) {
                ch = buffer[i] & 0xff;
                if (ch < 0x80) {
                    _charBuffer[javaChars++] = (char) ch;
                    codepoints += 1;
                    continue;
                }
                if ((ch & 0xe0) == 0xc0) {
                    if (i + 1 < read) {
                        ch1 = buffer[i + 1] & 0xff;
                        i++;
                    } else {
                        ch1 = readInput();
                    }
                    _charBuffer[javaChars++] = (char) (((ch & 0x1f) << 6) + (ch1 & 0x3f));
                    codepoints += 1;
                    continue;
                }
                if ((ch & 0xf0) == 0xe0) {
                    if (i + 2 < read) {
                        ch1 = buffer[i + 1] & 0xff;
                        ch2 = buffer[i + 2] & 0xff;
                        i += 2;
                    } else if (i + 1 < read) {
                        ch1 = buffer[i + 1] & 0xff;
                        ch2 = readInput();
                        i += 1;
                    } else {
                        ch1 = readInput();
                        ch2 = readInput();
                    }
                    _charBuffer[javaChars++] =
                            (char) (((ch & 0xf) << 12) + ((ch1 & 0x3f) << 6) + (ch2 & 0x3f));
                    codepoints += 1;
                    continue;
                }
                if ((ch & 0xf8) == 0xf0) {
                    // 4 bytes
                    AbstractMap.SimpleEntry<String, Integer> readResult = read4Bytes(i, read);
                    char[] charArray = readResult.getKey().toCharArray();
                    i = readResult.getValue();
                    for (char c: charArray) {
                        _charBuffer[javaChars++] = c;
                    }


                    codepoints += 1;
                    continue;
                }
                throw error("Bad utf-8 encoding");
            }
        }

        return javaChars;
    }

    /**
     * Decodes a 4-byte UTF-8 sequence starting at the given buffer index.
     *
     * @return decoded string and the buffer index of the sequence's last byte
     */
    protected AbstractMap.SimpleEntry<String, Integer> read4Bytes(int i, int read) throws IOException {
        byte[] bytes = new byte[4];
        bytes[0] = _byteBuffer[i];
        if (i + 3 < read) {
            bytes[1] = _byteBuffer[i + 1];
            bytes[2] = _byteBuffer[i + 2];
            bytes[3] = _byteBuffer[i + 3];
            i += 3;
        } else if (i + 2 < read) {
            bytes[1] = _byteBuffer[i + 1];
            bytes[2] = _byteBuffer[i + 2];
            bytes[3] = (byte) readInput();
            i += 2;
        } else if (i + 1 < read) {
            bytes[1] = _byteBuffer[i + 1];
            bytes[2] = (byte) readInput();
            bytes[3] = (byte) readInput();
            i += 1;
        } else {
            bytes[1] = (byte) readInput();
            bytes[2] = (byte) readInput();
            bytes[3] = (byte) readInput();
        }

        String str = new String(bytes, "UTF-8");
        return new AbstractMap.SimpleEntry<>(str, i);
    }

    /**
     * Reads large string from the input. Actual string length is unlimited.
     * One string can be split into several chunks.
     *
     * @return read string
     * @throws IOException if I/O error occurred.
     */
    private String readLongString() throws IOException {
        _sbuffer.setLength(0);

        int len;
        boolean isLastChunk;
        do {
            int tag = read();

            switch (tag) {
                case 'S':
                    isLastChunk = true;
                    len = (readInput() << 8) + readInput();
                    break;
                case 's':
                    isLastChunk = false;
                    len = (readInput() << 8) + readInput();
                    break;
                default:
                    throw errorExpected("string", tag);
            }

            final int chunkStringLength = readStringChunk(len);
            _sbuffer.append(_charBuffer, 0, chunkStringLength);

        }
        while (!isLastChunk);

        return _sbuffer.toString();
    }

    /**
     * Creates exception that includes string as its message.
     *
     * @param msg message for the exception
     * @return protocol exception
     */
    private RPCProtocolException error(String msg) {
        return new RPCProtocolException(msg);
    }

    /**
     * Creates error saying that given character is expected at the current position.
     *
     * @param expected expected char
     * @param tag      actual char
     * @return exception to be thrown
     */
    private RPCProtocolException errorExpected(String expected, int tag) {
        if (tag < 0) {
            return new RPCProtocolException("Expected " + expected + " at end of file");
        }
        else {
            return new RPCProtocolException("Expected " + expected + " at " + (char) tag);
        }
    }

    /**
     * Check if next character is equals to the given one.
     *
     * @param expect character to compare with
     * @param desc   description for an error if characters are not equal
     * @throws IOException if characters are not equal or I/O error occurred.
     */
    private void readExpect(int expect, String desc) throws IOException {
        int tag = read();
        if (tag != expect) {
            throw errorExpected(desc, tag);
        }
    }

    /**
     * Read next input character.
     *
     * @return byte read
     * @throws IOException if I/O error occurred.
     */
    private int read() throws IOException {
        if (_peek >= 0) {
            int value = _peek;
            _peek = -1;
            return value;
        }
        else {
            return readInput();
        }
    }

    /**
     * Returns next character in the stream withot updating current position.
     *
     * @return next character in the stream
     * @throws IOException if I/O error occurred.
     */
    private int peek() throws IOException {
        if (_peek < 0) {
            _peek = readInput();
        }
        return _peek;
    }

    /**
     * Reads from the input stream.
     *
     * @return unsigned byte value
     * @throws IOException if I/O error occurred.
     */
    final int readInput() throws IOException {
        int b = _is.read();
        if (b < 0) {
            throw new StreamClosedException("End of input reached. Remote connection closed.");
        }
        return b;
    }
}
