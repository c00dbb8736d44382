/*
 * Frames a message as version, length and body. writeShort keeps only the low 16 bits of version.
 * A 3-byte message yields 9 bytes in all, with a length field of 00 00 00 03.
 */
package oicq.wlogin_sdk.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 登录包的外框：版本号（2 字节）、消息长度（4 字节）、消息，均为大端序。
 */
public class BasePacket {
    protected int version;

    protected byte[] makePacket(byte[] message) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeShort(version);
        dout.writeInt(message.length);
        dout.write(message);
        dout.close();
        return bout.toByteArray();
    }
}
