/*
 * Builds a version-17 login request in the same way as version 16, with two extra TLV tags: 6 from
 * all_064 and 32 from t15. A length-prefixed t187 token is also written in front of the header.
 * Without a non-empty token, the method returns null before any encoding. A failed encryption or
 * an exception while writing also makes it return null, and BasePacket's makePacket wraps the
 * finished message.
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

public class LoginPacketV17 extends BasePacket {
    public LoginPacketV17() {
        this.version = 17;
        Class<Fix> fixClass = Fix.class;
    }

    public byte[] buildPacket(long uin, int subAppId, byte loginType, byte[] all_3E, byte[] decryptkey, byte localId, byte[] all_064, byte[] guid, int wtSdkVersion, byte[] all_088, byte[] tlv108_ksid, byte[] tlv144, byte[] tlv145, byte[] t15, byte[] t187) {
        // A null or empty t187 is rejected before any TLV work, because the token is required at
        // the front of the message.
        if (t187 == null || t187.length == 0) {
            util.LOGI("token is null", "");
            return null;
        }
        // Twelve tags in write order. Compared with version 16, tag 6 comes after 3 and tag 32 is
        // added at the end; tags 23 and 24 still carry the constant byte 5 and
        // LoginConstants.DEFAULT_DATA.
        int[] listTlv = {2, 3, 6, 10, 13, 14, 18, 19, 20, 23, 24, 32};
        int nTlvNr = 0;
        int nTotalTlvLen = 0;
        List<byte[]> arrData = new ArrayList<>();
        // all_064, guid, all_088, tlv108_ksid, tlv144, tlv145 and t15 are all read for their
        // length, so a null in any of them throws in this loop, outside the try block.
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
                case 6:
                    TlvItem t6 = new TlvItem(6);
                    t6.putBytes(all_064, all_064.length);
                    buff = t6.toBytes();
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
                case 32:
                    TlvItem t32 = new TlvItem(32);
                    t32.putBytes(t15, t15.length);
                    buff = t32.toBytes();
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
        // The single count byte holds at most 12 here, one for each listed tag that produced a
        // non-empty TLV.
        util.int8_to_buf(_data, 0, nTlvNr);
        int offset = 1;
        // Each kept TLV is copied after the count byte, so offset ends at nTotalTlvLen + 1.
        for (int i = 0; i < nTlvNr; i++) {
            byte[] tlv = arrData.get(i);
            System.arraycopy(tlv, 0, _data, offset, tlv.length);
            offset += tlv.length;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            // The token is written in front of the regular packet header.
            dout.writeByte(t187.length);
            // For example, a 10-byte token places 11 bytes ahead of the version byte 1, so
            // everything from uin onward is shifted by 11 compared with version 16.
            dout.write(t187);
            dout.writeByte(1);
            dout.writeLong(uin);
            dout.writeInt(subAppId);
            dout.writeByte(loginType);
            dout.writeShort(all_3E.length);
            dout.write(all_3E);
            // Only the TLV block is encrypted with decryptkey, while the token and the header stay
            // in plaintext; a null result returns null.
            byte[] encryptData = cryptor.encrypt(_data, 0, _data.length, decryptkey);
            if (encryptData == null) {
                util.LOGI("encrypt failed", "");
                return null;
            }
            dout.writeShort(encryptData.length);
            dout.write(encryptData);
            // toByteArray copies the bytes written so far, so the later close calls do not change
            // the message given to makePacket.
            byte[] message = bout.toByteArray();
            dout.close();
            bout.close();
            return makePacket(message);
        } catch (Exception eX) {
            // Any exception during writing or encryption is logged with the uin and turned into
            // null, so callers must check the result for null.
            util.LOGI("getRequest failed " + eX.getMessage(), "" + uin);
            return null;
        }
    }
}
