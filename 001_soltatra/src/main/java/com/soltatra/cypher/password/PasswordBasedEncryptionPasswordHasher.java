/*
 * Hashes an input in three steps. It builds a key spec from the input, derives a secret key from
 * that spec with the given factory, and returns the key's encoded bytes as the hash.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordBasedEncryptionPasswordHasher<T> implements PasswordHasher<T> {
    private final SecretKeyFactory secretKeyFactory;
    private final PBEKeySpecFactory<T> keySpecFactory;

    public PasswordBasedEncryptionPasswordHasher(SecretKeyFactory secretKeyFactory, PBEKeySpecFactory<T> keySpecFactory) {
        this.secretKeyFactory = secretKeyFactory;
        this.keySpecFactory = keySpecFactory;
    }

    public PasswordHash hash(T input) throws GeneralSecurityException {
        PBEKeySpec keySpec = keySpecFactory.create(input);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        // The salt is read back from the same spec that derived the key, so the stored salt always
        // matches the derivation.
        return new SaltedPasswordHash(secretKey.getEncoded(), keySpec.getSalt());
    }
}
