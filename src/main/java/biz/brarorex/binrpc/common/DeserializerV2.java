/*
 * Decodes a 4-byte UTF-8 sequence for the inherited string reader, using StandardCharsets.UTF_8 so
 * decoding needs no charset lookup by name. readStringChunk calls read4Bytes when a lead byte
 * matches 11110xxx, then resumes its loop after the returned index.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;

public class DeserializerV2 extends Deserializer {
    public DeserializerV2(InputStream is) {
        super(is);
    }

    protected AbstractMap.SimpleEntry<String, Integer> read4Bytes(int i, int read) throws IOException {
        byte[] bytes = new byte[4];
        bytes[0] = _byteBuffer[i];
        // Bytes past the buffered count come from the stream, and i advances only over buffered
        // ones. With i=8 and read=10, bytes[1] is buffer[9], two bytes are read from the stream,
        // and i returns 9.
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

        // A valid sequence decodes to a surrogate pair, two Java chars.
        String str = new String(bytes, StandardCharsets.UTF_8);
        return new AbstractMap.SimpleEntry<>(str, i);
    }
}
