/*
 * Encodes remote calls and replies into a tagged binary stream. A call is 'c', version bytes 1 and
 * 0, any headers, the method name, each argument, then 'z'; a reply is 'r', the same version
 * bytes, one value or a fault, then 'z'. writeObject picks a one-byte tag for each Java type and
 * recurses through Vector, Object[] and Hashtable, so nested containers are written depth-first
 * with 'z' closing each one. Strings, header names and method names carry a two-byte big-endian
 * count of code points followed by UTF-8 bytes. All output goes through a buffered stream, so
 * callers must call flush before bytes reach the underlying stream.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Serializer {

    /**
     * Strings longer than this many chars are split into 's' chunks; 32768 code points still fit
     * the two-byte length, whose largest value is 65535.
     */
    public static final int STRING_WRITE_CHUNK_LENGTH = 32768;

    /**
     * Always a BufferedOutputStream; subclasses write encoded bytes to it directly.
     */
    final OutputStream _os;

    public Serializer(OutputStream os) {
        // A stream that is already buffered is used as is, so no second layer of buffering is
        // added.
        if (os instanceof BufferedOutputStream) {
            _os = os;
        } else {
            _os = new BufferedOutputStream(os);
        }
    }

    public void call(String method, Object[] args) throws IOException {
        call(method, args, null);
    }

    /**
     * Headers precede the method name and arguments. A null args array gives a call with no
     * arguments, but a null element raises IllegalArgumentException after the earlier bytes are
     * already buffered.
     */
    public void call(String method, Object[] args, Hashtable headers) throws IOException {
        _os.write('c');
        _os.write(1); // Version major
        _os.write(0); // Version minor
        writeHeaders(headers);
        writeMethod(method);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                writeObject(args[i]);
            }
        }
        _os.write('z');
    }

    public void call(String method, Vector args) throws IOException {
        call(method, args, null);
    }

    /**
     * Same layout as the array form, with arguments taken in Vector order.
     */
    public void call(String method, Vector args, Hashtable headers) throws IOException {
        _os.write('c');
        _os.write(1); // Version major
        _os.write(0); // Version minor
        writeHeaders(headers);
        writeMethod(method);
        if (args != null) {
            Enumeration e = args.elements();
            while (e.hasMoreElements()) {
                writeObject(e.nextElement());
            }
        }
        _os.write('z');
    }

    /**
     * Keys must be Strings or the cast fails; Hashtable enumeration order is not defined, so
     * header order on the wire can vary between runs.
     */
    private void writeHeaders(Hashtable headers) throws IOException {
        if (headers != null) {
            for (Enumeration ke = headers.keys(); ke.hasMoreElements(); ) {
                String key = (String) ke.nextElement();
                writeHeader(key, headers.get(key));
            }
        }
    }

    private void writeMethod(String method) throws IOException {
        _os.write('m');
        int len = method.length();
        int codePoints = getCodePointCount(method);
        // The length is two bytes, big-endian, and counts code points as the reader does, not
        // encoded bytes: "héllo" gives 00 05 followed by 6 UTF-8 bytes. write(int) keeps only the
        // low 8 bits, so lengths above 65535 wrap.
        _os.write(codePoints >> 8); // length as a short
        _os.write(codePoints);
        writeUTF8(method, 0, len);
    }

    /**
     * Each header is 'H', the name's two-byte code point count and its UTF-8 bytes, then the value
     * tagged by writeObject; a null value raises IllegalArgumentException.
     */
    private void writeHeader(String headerName, Object value) throws IOException {
        _os.write('H');
        int len = headerName.length();
        int codePoints = getCodePointCount(headerName);
        _os.write(codePoints >> 8);
        _os.write(codePoints);
        writeUTF8(headerName, 0, len);
        writeObject(value);
    }

    public void writeReply(Object result) throws IOException {
        startReply();
        writeObject(result);
        completeReply();
    }

    public void writeFaultReply(String code, String message) throws IOException {
        startReply();
        writeFault(code, message);
        completeReply();
    }

    /**
     * Only the fault's code and message are sent.
     */
    public void writeFaultReply(RPCFault fault) throws IOException {
        startReply();
        writeFault(fault.getCode(), fault.getMessage());
        completeReply();
    }

    private void startReply() throws IOException {
        _os.write('r');
        _os.write(1); // Version major
        _os.write(0); // Version minor
    }

    private void completeReply() throws IOException {
        _os.write('z');
    }

    /**
     * A fault is a run of string pairs closed by 'z': code, message and detail, in that order. A
     * null code or message raises IllegalArgumentException through writeString.
     */
    private void writeFault(String code, String message) throws IOException {
        _os.write('f');
        writeString("code");
        writeString(code);
        writeString("message");
        writeString(message);
        // Always emit an empty detail entry.
        writeString("detail");
        writeString("");

        _os.write('z');
    }

    /**
     * Writes 'M', then each key followed by its value, then 'z'. Keys may be of any supported
     * type, and entry order follows Hashtable enumeration.
     */
    private void writeMap(Hashtable value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }
        _os.write('M');
        for (Enumeration keys = value.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            writeObject(key);
            writeObject(value.get(key));
        }
        _os.write('z');
    }

    private void writeList(Vector value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }
        writeListBegin();
        for (Enumeration e = value.elements(); e.hasMoreElements(); ) {
            writeObject(e.nextElement());
        }
        writeListEnd();
    }

    /**
     * Arrays use the same 'V' ... 'z' framing as Vectors, so the reader cannot tell the two apart.
     */
    private void writeList(Object[] value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }
        writeListBegin();
        for (int i = 0; i < value.length; i++) {
            writeObject(value[i]);
        }
        writeListEnd();
    }

    private void writeListBegin() throws IOException {
        _os.write('V');
    }

    private void writeListEnd() throws IOException {
        _os.write('z');
    }

    /**
     * Type checks run in order and the first match wins; any other type, such as Long, Float or
     * HashMap, raises IllegalArgumentException naming its class.
     */
    public void writeObject(Object value) throws IOException {
        if (value == null) {
            writeNull();
        } else if (value instanceof String) {
            writeString((String) value);
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Date) {
            writeDate((Date) value);
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Vector) {
            writeList((Vector) value);
        } else if (value instanceof Object[]) {
            writeList((Object[]) value);
        } else if (value instanceof Hashtable) {
            writeMap((Hashtable) value);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
        }
    }

    /**
     * Null has no encoding in this format, so every null path ends here with
     * IllegalArgumentException.
     */
    private void writeNull() throws IOException {
        throw new IllegalArgumentException("null values not supported");
    }

    /**
     * Four bytes big-endian, since write keeps only the low 8 bits of each shift; for example 258
     * gives 'I' 00 00 01 02.
     */
    private void writeInt(int value) throws IOException {
        _os.write('I');
        _os.write(value >> 24);
        _os.write(value >> 16);
        _os.write(value >> 8);
        _os.write(value);
    }

    /**
     * The IEEE 754 bit pattern goes out most significant byte first; for example 1.0 gives 'D' 3F
     * F0 00 00 00 00 00 00.
     */
    private void writeDouble(double value) throws IOException {
        long bits = Double.doubleToLongBits(value);
        _os.write('D');

        _os.write((byte) (bits >> 56));
        _os.write((byte) (bits >> 48));
        _os.write((byte) (bits >> 40));
        _os.write((byte) (bits >> 32));
        _os.write((byte) (bits >> 24));
        _os.write((byte) (bits >> 16));
        _os.write((byte) (bits >> 8));
        _os.write((byte) bits);
    }

    private void writeBoolean(boolean value) throws IOException {
        if (value) {
            _os.write('T');
        } else {
            _os.write('F');
        }
    }

    private void writeDate(Date date) throws IOException {
        if (date == null) {
            writeNull();
            return;
        }
        writeDate(date.getTime());
    }

    /**
     * Milliseconds since the epoch, written as a signed 64-bit big-endian value.
     */
    private void writeDate(long time) throws IOException {
        _os.write('d');
        _os.write((byte) (time >> 56));
        _os.write((byte) (time >> 48));
        _os.write((byte) (time >> 40));
        _os.write((byte) (time >> 32));
        _os.write((byte) (time >> 24));
        _os.write((byte) (time >> 16));
        _os.write((byte) (time >> 8));
        _os.write((byte) time);
    }

    /**
     * Strings over the chunk length go out as 's' chunks, each with its own code point count, and
     * the remainder goes in a final 'S'. For example, 70000 chars with no surrogates give 's'
     * 32768, 's' 32768 and 'S' 4464.
     */
    public void writeString(String value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }
        int chars = value.length();
        int codePoints = getCodePointCount(value);
        int offset = 0;
        while (chars > STRING_WRITE_CHUNK_LENGTH) {
            int charsInChunk = STRING_WRITE_CHUNK_LENGTH;
            // Keeping a surrogate pair in one chunk keeps each chunk's code point count exact and
            // lets the pair encode as one character.
            char tail = value.charAt(offset + charsInChunk - 1);
            if ('\uD800' <= tail && tail <= '\uDBFF') {
                // Orphaned 'head' of a surrogate pair at the end of the chunk, so just don't print it - it'll get picked up in the next chunk.
                charsInChunk--;
            }
            _os.write('s');
            int codePointsInChunk = getCodePointCount(value.substring(offset, offset + charsInChunk));
            _os.write(codePointsInChunk >> 8);
            _os.write(codePointsInChunk);
            writeUTF8(value, offset, charsInChunk);
            chars -= charsInChunk;
            // These running totals keep codePoints equal to the code points not yet written, which
            // becomes the length of the final 'S' chunk.
            codePoints -= codePointsInChunk;
            offset += charsInChunk;
        }
        // End chunk or full string
        _os.write('S');
        _os.write(codePoints >> 8); // length as a short
        _os.write(codePoints);
        writeUTF8(value, offset, chars);
    }


    /**
     * A surrogate pair counts as one code point, so "a😀" gives 2 while length() gives 3.
     */
    private int getCodePointCount(String string) {
        return string.codePointCount(0, string.length());
    }

    /**
     * Encodes the given range of the string as UTF-8 and writes it to the stream.
     */
    protected void writeUTF8(String v, int offset, int charLength) throws IOException {
        // The byte count can exceed charLength; for example "é" is one char but two UTF-8 bytes.
        byte[] bytes = v.substring(offset, offset + charLength).getBytes("UTF-8");
        _os.write(bytes, 0, bytes.length);
    }

    /**
     * Needed after each message, because writes only fill the buffer until it is full.
     */
    public void flush() throws IOException {
        _os.flush();
    }
}
