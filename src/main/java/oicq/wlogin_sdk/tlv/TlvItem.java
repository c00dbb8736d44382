/*
 * Builds one TLV field. The put methods append to a growing value buffer, and toBytes prepends the
 * type and the value length.
 */
package oicq.wlogin_sdk.tlv;

import java.io.ByteArrayOutputStream;

/**
 * TLV：类型 1 字节、值长度 1 字节，再接值（整数为大端序）。无值的 TLV 只有 2 字节头。
 */
public class TlvItem {
    private final int type;
    private final ByteArrayOutputStream value = new ByteArrayOutputStream();

    public TlvItem(int type) {
        this.type = type;
    }

    public void putInt(int v) {
        // ByteArrayOutputStream keeps the low 8 bits of each write, so 0x01020304 becomes 01 02 03
        // 04.
        value.write(v >>> 24);
        value.write(v >>> 16);
        value.write(v >>> 8);
        value.write(v);
    }

    public void putByte(byte v) {
        value.write(v);
    }

    public void putBytes(byte[] bytes, int len) {
        value.write(bytes, 0, len);
    }

    public byte[] toBytes() {
        // The length fits in one byte, so 255 is the largest value allowed. A 3-byte value gives 5
        // bytes in all.
        if (value.size() > 0xff) {
            throw new IllegalArgumentException("TLV " + type + " value longer than 255 bytes");
        }
        byte[] out = new byte[2 + value.size()];
        out[0] = (byte) type;
        out[1] = (byte) value.size();
        System.arraycopy(value.toByteArray(), 0, out, 2, value.size());
        return out;
    }
}
