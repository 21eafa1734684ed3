/*
 * Serialises exactly as Serializer does, overriding only writeUTF8 so it encodes with the
 * StandardCharsets.UTF_8 constant instead of looking up a charset by name on each call.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * This is a V2 serialiser.
 */
public class SerializerV2 extends Serializer {
    public SerializerV2(OutputStream os) {
        super(os);
    }

    /**
     * Uses StandardCharsets.UTF_8.
     */
    protected void writeUTF8(String v, int offset, int charLength) throws IOException {
        byte[] bytes = v.substring(offset, offset + charLength).getBytes(StandardCharsets.UTF_8);
        _os.write(bytes, 0, bytes.length);
    }
}
