/*
 * Fixed 20-byte little-endian header that precedes every message body exchanged with the naming
 * agent. toBytes and fromBytes handle the fields in the same order: id and version as 2-byte
 * shorts, then log_id, magic_num, reserved and body_len as 4-byte ints, so 2+2+4*4 = 20.
 */
package com.baidu.noah.naming;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * bnshead
 */
class BNSHead {
    public short id;
    public short version;
    public int log_id;

    // 检验使用
    public int magic_num = MAGIC_NUM;

    // 预留
    public int reserved;
    // 紧跟头部后面是包体
    public int body_len;

    //常量
    public static final int MAGIC_NUM = 0xFB709394;
    /**
     * Must equal the summed field sizes; adding or resizing a field means changing this and both
     * conversion methods together.
     */
    public static final int HEAD_LEN = 20;
    /**
     * Largest body readBNSMsg will allocate: 20971520 bytes, which is 20 MiB.
     */
    public static final int MAX_BODY_LEN = 20971520;

    public static BNSHead fromBytes(byte[] bytes) {
        // Returns null instead of throwing for any other length, and readBNSMsg treats null as a
        // bad header.
        if (bytes.length != HEAD_LEN) {
            // invalid input
            return null;
        }

        BNSHead head = new BNSHead();

        ByteBuffer buff = ByteBuffer.wrap(bytes);
        // 小端字节序
        buff.order(ByteOrder.LITTLE_ENDIAN);
        head.id = buff.getShort();
        head.version = buff.getShort();
        head.log_id = buff.getInt();
        head.magic_num = buff.getInt();
        head.reserved = buff.getInt();
        head.body_len = buff.getInt();

        return head;
    }

    public byte[] toBytes() {
        ByteBuffer buff = ByteBuffer.allocate(HEAD_LEN);
        // 小端字节序
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putShort(this.id);
        buff.putShort(this.version);
        buff.putInt(this.log_id);
        buff.putInt(this.magic_num);
        buff.putInt(this.reserved);
        buff.putInt(this.body_len);

        // allocate gives a heap buffer, so array() returns all 20 bytes in field order.
        return buff.array();
    }
}
