/*
 * Holds a derived hash together with the salt used to derive it, and returns each as raw bytes or
 * as Base64 text. Equality and hashCode compare array contents rather than references, so two
 * instances built from equal bytes match.
 */
package com.soltatra.cypher.password;

import java.util.Arrays;

import java.util.Base64;

public class BasePasswordHash implements PasswordHash {
    private final byte[] hash;
    private final byte[] salt;

    BasePasswordHash(byte[] hash, byte[] salt) {
        this.hash = hash;
        this.salt = salt;
    }

    public byte[] getHash() {
        return hash;
    }

    public String getHashAsBase64() {
        return base64Encode(hash);
    }

    public byte[] getSalt() {
        return salt;
    }

    public String getSaltAsBase64() {
        return base64Encode(salt);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check also accepts subclasses, so a SaltedPasswordHash equals any other
        // hash with the same bytes. Null arrays encode to null text instead of throwing.
        if (!(o instanceof BasePasswordHash)) return false;

        BasePasswordHash that = (BasePasswordHash) o;

        if (!Arrays.equals(hash, that.hash)) return false;
        return Arrays.equals(salt, that.salt);
    }

    @Override
    public int hashCode() {
        int result = hash != null ? Arrays.hashCode(hash) : 0;
        result = 31 * result + (salt != null ? Arrays.hashCode(salt) : 0);
        return result;
    }

    private String base64Encode(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }
}
