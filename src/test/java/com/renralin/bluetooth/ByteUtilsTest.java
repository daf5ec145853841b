/*
 * Tests that both ByteUtils classes, in com.renralin.bluetooth and com.unity3d.player, convert
 * byte arrays to uppercase hex pairs and back, and return an empty array for an odd-length string.
 */
package com.renralin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {
    /**
     * 0x90 is above the byte range, so it needs a cast and is stored as -112; the hex form must
     * still be "90".
     */
    private static final byte[] BYTES = {0x0A, (byte) 0x90};

    @Test
    public void bothConvertHexPairsBothWays() {
        assertArrayEquals(BYTES, ByteUtils.stringToBytes("0A90"));
        assertEquals("0A90", ByteUtils.byteToString(BYTES));
        assertArrayEquals(BYTES, com.unity3d.player.ByteUtils.stringToBytes("0A90"));
        assertEquals("0A90", com.unity3d.player.ByteUtils.byteToString(BYTES));
    }

    @Test
    public void oddLengthGivesNoBytes() {
        assertEquals(0, ByteUtils.stringToBytes("0A9").length);
        assertEquals(0, com.unity3d.player.ByteUtils.stringToBytes("0A9").length);
    }
}
