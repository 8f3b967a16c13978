/*
 * Writes protocol structs with StructWriter and reads them back with StructReader. The tests cover
 * the login request with its optional byte field present and absent, a required tag that is
 * missing, and a nested struct that carries fields the reader does not know. write serialises a
 * struct to bytes, and login builds a request with every field set except the byte array passed
 * in.
 */
package com.renvatec.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructWriter;

import org.junit.Test;

public class MessageCodecTest {
    /**
     * Gives the exact bytes a struct puts on the wire, for a reader to parse.
     */
    private static byte[] write(ProtocolStruct struct) {
        StructWriter writer = new StructWriter();
        struct.writeTo(writer);
        return writer.toByteArray();
    }

    private static LoginRequest login(byte[] bugInfoBytes) {
        LoginRequest request = new LoginRequest();
        request.setUin("10001");
        request.setCpId(-7);
        request.setGameId(300);
        request.setVersion("1.0");
        request.setGameKey("key");
        // A non-ASCII value, so the string encoding is covered by the round trip.
        request.setBugInfo("中文");
        request.setDisableStrByte(false);
        request.setBugInfoBytes(bugInfoBytes);
        return request;
    }

    @Test
    public void loginRequestRoundTripsWithAndWithoutTag7() {
        LoginRequest sent = login(new byte[] {1, 2, 3});
        LoginRequest read = new LoginRequest();
        read.readFrom(new StructReader(write(sent)));
        assertTrue(sent.equals(read));
        // The byte array is compared on its own, by content.
        assertArrayEquals(new byte[] {1, 2, 3}, read.bugInfoBytes);

        read = new LoginRequest();
        // With null bytes, tag 7 is not written, so the field read back stays null.
        read.readFrom(new StructReader(write(login(null))));
        assertTrue(login(null).equals(read));
        assertNull(read.bugInfoBytes);
        assertEquals(false, read.disableStrByte);
    }

    /**
     * The read must throw when a required tag is missing.
     */
    @Test(expected = IllegalStateException.class)
    public void missingRequiredTagFailsTheRead() {
        // A fresh LocationRequest has no gpsInfo, so required tag 5 is not on the wire.
        new LocationRequest().readFrom(new StructReader(write(new LocationRequest())));
    }

    @Test
    public void locationRequestRoundTripsItsNestedStruct() {
        LocationRequest sent = new LocationRequest();
        sent.setUin("u");
        sent.setGameId(5);
        // An empty BattleScreen is enough for the nested tag 5 to be written.
        sent.setGpsInfo(new BattleScreen());
        LocationRequest read = new LocationRequest();
        read.readFrom(new StructReader(write(sent)));
        assertTrue(sent.equals(read));
        assertNotNull(read.gpsInfo);

        // Fields a peer put in the nested struct are stepped over up to its end marker.
        sent.setGpsInfo(null);
        StructWriter writer = new StructWriter();
        sent.writeTo(writer);
        // A LoginRequest goes in as the struct at tag 5, where gpsInfo sits, so the reader meets
        // fields it does not know inside that struct.
        writer.writeStruct(login(new byte[] {9}), 5);
        read = new LocationRequest();
        read.readFrom(new StructReader(writer.toByteArray()));
        assertEquals("u", read.uin);
        assertNotNull(read.gpsInfo);
    }
}
