/*
 * Builds, stores and reloads a key blob made of a version, a 16-byte password hash and a digest
 * computed by DeviceKeyManager.hmacWithHwKey over version, password, hash and device id. New blobs
 * come from the boolean constructor. serialize writes them out, and parse reads back only the
 * version, hash and digest. The constructor taking an existing blob recomputes a digest for a
 * given password using that blob's version and hash.
 */
package com.zenletra.sdk.protocol.blob;

import com.zenletra.sdk.util.HashUtil;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.auth.DeviceKeyManager;
import com.zenletra.sdk.auth.KeyStoreUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyBlob {

    private int version;
    private byte[] password;
    private byte[] passwordHash;
    private byte[] digest;


    public KeyBlob() {

    }

    /**
     * 创建KeyBlob数据相关数据
     *
     * @param password passwordHash的种子
     * @param deviceId deviceId
     * @param create   创建随机数 ture 计算hash false
     */
    public KeyBlob(byte[] password, byte[] deviceId, boolean create) {
        // A null or zero-length password or device id throws before any field is set.
        if (password == null || password.length < 1 || deviceId == null || deviceId.length < 1) {
            throw new IfaaException("The password parameter is empty.");
        }

        this.version = 1;
        this.password = password;
        // The hash must be assigned before computeDigest runs, because computeDigest sizes its
        // buffer from this.passwordHash.
        this.passwordHash = derivePasswordHash(password, deviceId, create);
        this.digest = computeDigest(version, this.password, this.passwordHash, deviceId);

    }


    /**
     * Recomputes the digest for the given password, reusing the version and
     * password hash of an existing blob.
     */
    public KeyBlob(byte[] password, byte[] deviceId, KeyBlob saltedHash) {
        // There are no argument checks here, and a null saltedHash throws NullPointerException.
        // Only the password and device id differ from the inputs the source blob was built with.
        this.version = saltedHash.getVersion();
        this.password = password;
        this.passwordHash = saltedHash.getPasswordHash();
        this.digest = computeDigest(version, this.password, this.passwordHash, deviceId);
    }


    private byte[] derivePasswordHash(byte[] password, byte[] deviceId, boolean create) {
        byte[] passwordHash;
        // When create is true the hash is 16 bytes from KeyStoreUtil.generateRandomBytes. When
        // false it is derived from password and device id, so the same inputs always give the same
        // hash.
        if (create) {
            passwordHash = KeyStoreUtil.generateRandomBytes(16);
        } else {    //计算 16个字节的hash
            try {
                ByteBuffer messageDigestResult = ByteBuffer.allocate(password.length + deviceId.length);
                messageDigestResult.order(ByteOrder.LITTLE_ENDIAN);
                messageDigestResult.put(password);
                messageDigestResult.put(deviceId);
                byte[] rawResult = HashUtil.hash(HashUtil.HashAlgorithm.SHA256.getValue(), messageDigestResult.array());
                byte[] hashResult = new byte[16];
                // Folds the 32-byte SHA-256 result to 16 bytes by XORing its halves, so
                // hashResult[0] = raw[0] ^ raw[16] up to hashResult[15] = raw[15] ^ raw[31]. For
                // example, 0x3C ^ 0x0F = 0x33.
                for (int i = 0; i < 16; i++) {
                    hashResult[i] = (byte) (rawResult[i] ^ rawResult[i + 16]);
                }
                return hashResult;
            } catch (Exception e) {
                e.printStackTrace();
                throw new IfaaException(e);
            }
        }
        return passwordHash;
    }

    private byte[] computeDigest(int version, byte[] password, byte[] passwordHash, byte[] deviceId) {
        try {
            // The layout is the version, then password, hash and device id, each preceded by its
            // int length, all little-endian. A 6-byte password, 16-byte hash and 8-byte device id
            // need 16 + 6 + 16 + 8 = 46 bytes.
            ByteBuffer messageDigestResult = ByteBuffer.allocate(4 + 4 +
                    password.length + 4 + this.passwordHash.length + 4 + deviceId.length);
            messageDigestResult.order(ByteOrder.LITTLE_ENDIAN);
            messageDigestResult.putInt(version);
            messageDigestResult.putInt(password.length);
            messageDigestResult.put(password);
            messageDigestResult.putInt(passwordHash.length);
            messageDigestResult.put(passwordHash);
            messageDigestResult.putInt(deviceId.length);
            messageDigestResult.put(deviceId);
            // The digest is the value hmacWithHwKey returns for this buffer. Any failure is
            // rethrown as an IfaaException that carries only the message.
            return DeviceKeyManager.hmacWithHwKey(messageDigestResult.array());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IfaaException(e.getMessage());
        }
    }


    /**
     * Returns false instead of throwing on null, empty or malformed input such as a short buffer
     * or a negative length. Fields read before the failure keep their new values, and the password
     * field is never touched.
     */
    public boolean parse(byte[] serializedBlob) {
        if (serializedBlob == null || serializedBlob.length < 1) {
            return false;
        }
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(serializedBlob);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            this.version = byteBuffer.getInt();
            this.passwordHash = new byte[byteBuffer.getInt()];
            byteBuffer.get(this.passwordHash);
            this.digest = new byte[byteBuffer.getInt()];
            byteBuffer.get(this.digest);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Uses the same layout parse reads, so a 16-byte hash and an n-byte digest give 28 + n bytes.
     * The password is not written. On a blob from the no-argument constructor that has not been
     * parsed, this throws NullPointerException.
     */
    public byte[] serialize() {
        ByteBuffer messageDigestResult = ByteBuffer.allocate(4 + 4 +
                passwordHash.length + 4 + digest.length);
        messageDigestResult.order(ByteOrder.LITTLE_ENDIAN);
        messageDigestResult.putInt(version);
        messageDigestResult.putInt(passwordHash.length);
        messageDigestResult.put(passwordHash);
        messageDigestResult.putInt(digest.length);
        messageDigestResult.put(digest);

        return messageDigestResult.array();
    }

    public int getVersion() {
        return version;
    }

    public byte[] getPasswordHash() {
        return passwordHash;
    }

    public byte[] getDigest() {
        return digest;
    }
}
