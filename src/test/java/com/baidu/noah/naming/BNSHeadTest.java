package com.baidu.noah.naming;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The stand-in frames with BNSHead too, so the byte order that a real agent reads is checked here.
 */
public class BNSHeadTest {
    @Test
    public void headIsLittleEndian() {
        BNSHead head = new BNSHead();
        head.id = BNSClient.MSG_TYPE_CONF_REQ;
        // The two bytes differ, so their order shows: low byte first gives 2,1,0,0 in bytes
        // 16..19.
        head.body_len = 0x0102;
        byte[] bytes = head.toBytes();
        assertEquals(BNSHead.HEAD_LEN, bytes.length);
        // The id takes bytes 0..1, low byte first.
        assertArrayEquals(new byte[] {15, 0}, new byte[] {bytes[0], bytes[1]});
        assertArrayEquals(new byte[] {(byte) 0x94, (byte) 0x93, 0x70, (byte) 0xFB},
                new byte[] {bytes[8], bytes[9], bytes[10], bytes[11]});
        assertArrayEquals(new byte[] {2, 1, 0, 0}, new byte[] {bytes[16], bytes[17], bytes[18], bytes[19]});
    }
}
