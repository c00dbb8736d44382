/*
 * Builds a version-16 login request. TLV fields are encoded from the arguments in a fixed order,
 * prefixed with a count byte and encrypted with decryptkey. The encrypted block is written after a
 * plaintext header holding the uin, sub app id, login type and the length-prefixed all_3E block,
 * and BasePacket's makePacket wraps the resulting message. An exception while writing, or a failed
 * encryption, makes the method return null instead of throwing.
 */
package oicq.wlogin_sdk.packet;

import com.tencent.ysdk.framework.hotfix.impl.Fix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import oicq.wlogin_sdk.request.LoginConstants;
import oicq.wlogin_sdk.tlv.TlvItem;
import oicq.wlogin_sdk.tools.cryptor;
import oicq.wlogin_sdk.tools.util;

public class LoginPacketV16 extends BasePacket {
    public LoginPacketV16() {
        this.version = 16;
        Class<Fix> fixClass = Fix.class;
    }

    public byte[] buildPacket(long uin, int subAppId, byte loginType, byte[] all_3E, byte[] decryptkey, byte localId, byte[] guid, int wtSdkVersion, byte[] all_088, byte[] tlv108_ksid, byte[] tlv144, byte[] tlv145) {
        // The tags in the order they are written; each case below fills one of them. Tag 23
        // carries the constant byte 5 and tag 24 carries LoginConstants.DEFAULT_DATA, so neither
        // depends on the arguments.
        int[] listTlv = {2, 3, 10, 13, 14, 18, 19, 20, 23, 24};
        int nTlvNr = 0;
        int nTotalTlvLen = 0;
        List<byte[]> arrData = new ArrayList<>();
        // The array arguments are read for their length, so a null guid, all_088, tlv108_ksid,
        // tlv144 or tlv145 throws a NullPointerException in this loop, which sits outside the try
        // block.
        for (int t : listTlv) {
            byte[] buff = new byte[0];
            switch (t) {
                case 2:
                    TlvItem t2 = new TlvItem(2);
                    t2.putInt(subAppId);
                    buff = t2.toBytes();
                    break;
                case 3:
                    TlvItem t3 = new TlvItem(3);
                    t3.putByte(localId);
                    buff = t3.toBytes();
                    break;
                case 10:
                    TlvItem t10 = new TlvItem(10);
                    t10.putBytes(guid, guid.length);
                    buff = t10.toBytes();
                    break;
                case 13:
                    TlvItem t13 = new TlvItem(13);
                    t13.putInt(wtSdkVersion);
                    buff = t13.toBytes();
                    break;
                case 14:
                    TlvItem t14 = new TlvItem(14);
                    t14.putBytes(all_088, all_088.length);
                    buff = t14.toBytes();
                    break;
                case 18:
                    TlvItem t18 = new TlvItem(18);
                    t18.putBytes(tlv108_ksid, tlv108_ksid.length);
                    buff = t18.toBytes();
                    break;
                case 19:
                    TlvItem t19 = new TlvItem(19);
                    t19.putBytes(tlv144, tlv144.length);
                    buff = t19.toBytes();
                    break;
                case 20:
                    TlvItem t20 = new TlvItem(20);
                    t20.putBytes(tlv145, tlv145.length);
                    buff = t20.toBytes();
                    break;
                case 23:
                    TlvItem t23 = new TlvItem(23);
                    t23.putByte((byte) 5);
                    buff = t23.toBytes();
                    break;
                case 24:
                    TlvItem t24 = new TlvItem(24);
                    t24.putBytes(LoginConstants.DEFAULT_DATA, LoginConstants.DEFAULT_DATA.length);
                    buff = t24.toBytes();
                    break;
            }
            // Empty TLVs (header only) are skipped.
            if (buff.length > 2) {
                nTlvNr++;
                nTotalTlvLen += buff.length;
                arrData.add(buff);
            }
        }
        // One count byte followed by the collected TLVs.
        byte[] _data = new byte[nTotalTlvLen + 1];
        // The count is written as a single byte; with ten tags it is at most 10.
        util.int8_to_buf(_data, 0, nTlvNr);
        int offset = 1;
        // Each kept TLV is copied after the count byte, so offset ends at nTotalTlvLen + 1 and
        // fills _data exactly.
        for (int i = 0; i < nTlvNr; i++) {
            byte[] tlv = arrData.get(i);
            System.arraycopy(tlv, 0, _data, offset, tlv.length);
            offset += tlv.length;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            // DataOutputStream writes big-endian: byte 1, an 8-byte uin, a 4-byte subAppId, a
            // 1-byte loginType, and a 2-byte length followed by the all_3E bytes. For example, a
            // 16-byte all_3E gives a 32-byte header before the encrypted length.
            dout.writeByte(1);
            dout.writeLong(uin);
            dout.writeInt(subAppId);
            dout.writeByte(loginType);
            dout.writeShort(all_3E.length);
            dout.write(all_3E);
            // Only the TLV block is encrypted; the header above stays in plaintext. A null from
            // encrypt ends the build with null.
            byte[] encryptData = cryptor.encrypt(_data, 0, _data.length, decryptkey);
            if (encryptData == null) {
                util.LOGI("encrypt failed", "");
                return null;
            }
            dout.writeShort(encryptData.length);
            dout.write(encryptData);
            // toByteArray copies the bytes written so far, so closing the streams afterwards does
            // not affect the message.
            byte[] message = bout.toByteArray();
            dout.close();
            bout.close();
            return makePacket(message);
        } catch (Exception eX) {
            util.LOGI("getRequest failed " + eX.getMessage(), "" + uin);
            return null;
        }
    }
}
