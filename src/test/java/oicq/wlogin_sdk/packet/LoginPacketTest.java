/*
 * Checks the byte layout of the login packets built by LoginPacketV16 and LoginPacketV17 by
 * reading them back. open() walks the clear frame and header, checking each field against the
 * arguments the tests pass in, and AES/CBC-decrypts the last field with KEY. types() then walks
 * the decrypted TLV block.
 */
package oicq.wlogin_sdk.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPacketTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] NONE = new byte[0];

    /** Reads the frame and the clear header; returns the decrypted TLV block. */
    private static byte[] open(byte[] packet, int version, byte[] token) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        assertEquals(version, in.readShort());
        // The length field counts every byte after the 2-byte version and the 4-byte length
        // itself.
        assertEquals(packet.length - 6, in.readInt());
        // A null token means no token is expected; V17 puts the token here with a one-byte length
        // in front.
        if (token != null) {
            byte[] read = new byte[in.readByte()];
            in.readFully(read);
            assertArrayEquals(token, read);
        }
        assertEquals(1, in.readByte());
        assertEquals(10001L, in.readLong());
        assertEquals(7, in.readInt());
        assertEquals(3, in.readByte());
        byte[] all3E = new byte[in.readShort()];
        in.readFully(all3E);
        assertArrayEquals(new byte[] {1, 2, 3}, all3E);
        byte[] encrypted = new byte[in.readShort()];
        in.readFully(encrypted);
        // The result -1 proves that the encrypted field is the last thing in the packet.
        assertEquals(-1, in.read());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the encrypted field are the IV; the ciphertext follows them.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(encrypted, 0, 16));
        return cipher.doFinal(encrypted, 16, encrypted.length - 16);
    }

    /** The TLV types in order, after checking the count byte and that the block ends with them. */
    private static List<Integer> types(byte[] tlvs) {
        List<Integer> types = new ArrayList<Integer>();
        // Starts at 1 because byte 0 is the count. Each TLV is a type byte, a length byte (masked
        // to 0..255) and the value. For example, 2,4,0,0,0,7 has type 2, length 4, and the next
        // TLV starts at 1+2+4=7.
        int at = 1;
        while (at < tlvs.length) {
            types.add((int) tlvs[at]);
            at += 2 + (tlvs[at + 1] & 0xff);
        }
        // The walk must land exactly on the end. A length that points past the end makes the next
        // read throw.
        assertEquals(tlvs.length, at);
        assertEquals(types.size(), tlvs[0]);
        return types;
    }

    @Test
    public void v16PacksTheTlvsItHasValuesFor() throws Exception {
        byte[] packet = new LoginPacketV16().buildPacket(10001L, 7, (byte) 3, new byte[] {1, 2, 3}, KEY,
                (byte) 2, NONE, 0x0102, new byte[] {9}, new byte[] {8}, new byte[] {7}, new byte[] {6});
        byte[] tlvs = open(packet, 16, null);
        assertEquals(Arrays.asList(2, 3, 13, 14, 18, 19, 20, 23, 24), types(tlvs));
        // Worked bytes: type 2 holds 0,0,0,7, the int 7 in big-endian order; type 3 holds 2, the
        // byte argument; type 13 holds 0,0,1,2, which is 0x0102.
        assertArrayEquals(new byte[] {2, 4, 0, 0, 0, 7, 3, 1, 2, 13, 4, 0, 0, 1, 2},
                Arrays.copyOfRange(tlvs, 1, 16));
    }

    @Test
    public void v17PutsTheTokenInFront() throws Exception {
        byte[] packet = new LoginPacketV17().buildPacket(10001L, 7, (byte) 3, new byte[] {1, 2, 3}, KEY,
                (byte) 2, new byte[] {4}, new byte[] {5, 5}, 0x0102, new byte[] {9}, NONE, new byte[] {7},
                new byte[] {6}, NONE, new byte[] {42, 43});
        assertEquals(Arrays.asList(2, 3, 6, 10, 13, 14, 19, 20, 23, 24), types(open(packet, 17, new byte[] {42, 43})));
    }

    @Test
    public void noPacketWithoutAUsableKeyOrAToken() {
        // An 8-byte key, which AES does not accept, must give null rather than a packet or an
        // exception.
        assertNull(new LoginPacketV16().buildPacket(1L, 7, (byte) 3, NONE, new byte[8], (byte) 2, NONE, 1,
                NONE, NONE, NONE, NONE));
        // Even with a usable KEY, V17 gives null when the token is null.
        assertNull(new LoginPacketV17().buildPacket(1L, 7, (byte) 3, NONE, KEY, (byte) 2, NONE, NONE, 1,
                NONE, NONE, NONE, NONE, NONE, null));
    }
}
