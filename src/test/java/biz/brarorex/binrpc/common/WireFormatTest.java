/*
 * Writes two calls, a reply and a fault reply into one buffer with Serializer or SerializerV2,
 * then reads them back in the same order with the matching Deserializer or DeserializerV2. A call
 * without headers reads back with null headers, and a fault reply makes readReply throw RPCFault
 * with the written code and message. The second test expects RPCProtocolException for hand-built
 * bad input and StreamClosedException for each truncation of a valid reply.
 */
package biz.brarorex.binrpc.common;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Serializer and Deserializer, and their V2 variants, on plain streams.
 */
class WireFormatTest {

    /**
     * Holds chars that take two and three bytes in UTF-8 and two surrogate pairs that take four,
     * and appears in method names, arguments, headers, replies and fault messages.
     */
    private static final String TEXT = "h\u00e9llo \u3042 \uD83D\uDE00\uD834\uDD1E end";

    /**
     * The reader must be the same version as the writer that filled the buffer.
     */
    private static Deserializer read(ByteArrayOutputStream bytes, boolean v2) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        return v2 ? new DeserializerV2(in) : new Deserializer(in);
    }

    @Test
    void callsAndRepliesReadBackThroughBothVersions() throws Exception {
        for (boolean v2 : new boolean[] {false, true}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Serializer out = v2 ? new SerializerV2(bytes) : new Serializer(bytes);
            Hashtable headers = new Hashtable();
            headers.put(TEXT, TEXT);
            out.call("obj." + TEXT, new Object[] {TEXT, 1});
            out.call("obj.run", new Vector(Arrays.asList(2.5, true)), headers);
            out.writeReply(TEXT);
            out.writeFaultReply("CODE", TEXT);
            out.flush();

            Deserializer in = read(bytes, v2);
            Call plain = in.readCall();
            assertEquals("obj." + TEXT, plain.getMethod());
            assertEquals(Arrays.asList(TEXT, 1), plain.getArgs());
            assertNull(plain.getHeaders());
            Call withHeaders = in.readCall();
            assertEquals("obj.run", withHeaders.getMethod());
            assertEquals(Arrays.asList(2.5, true), withHeaders.getArgs());
            assertEquals(headers, withHeaders.getHeaders());
            assertEquals(TEXT, in.readReply());
            RPCFault fault = assertThrows(RPCFault.class, in::readReply);
            assertEquals("CODE", fault.getCode());
            assertEquals(TEXT, fault.getMessage());
        }
    }

    @Test
    void malformedOrShortInputFails() throws IOException {
        // Both arrays are complete, so the failure must come from their content and not from the
        // input ending.
        byte[] wrongVersion = {'r', 2, 0, 'T', 'z'};
        assertThrows(RPCProtocolException.class,
                () -> new Deserializer(new ByteArrayInputStream(wrongVersion)).readReply());
        byte[] unknownTag = {'r', 1, 0, 'X', 'z'};
        assertThrows(RPCProtocolException.class,
                () -> new Deserializer(new ByteArrayInputStream(unknownTag)).readReply());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Serializer out = new Serializer(bytes);
        out.writeReply(TEXT);
        out.flush();
        // Every prefix from 1 byte up to one byte short of the reply must be reported as ended
        // input, never read as a value or taken for malformed data.
        for (int cut = 1; cut < bytes.size(); cut++) {
            byte[] shortInput = Arrays.copyOf(bytes.toByteArray(), cut);
            assertThrows(StreamClosedException.class,
                    () -> new Deserializer(new ByteArrayInputStream(shortInput)).readReply(), "cut at " + cut);
        }
    }
}
