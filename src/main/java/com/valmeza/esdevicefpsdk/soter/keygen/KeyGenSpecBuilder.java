/*
 * Chainable wrapper over KeyGenParameterSpec.Builder that fixes the key alias and purposes at
 * creation and exposes only digests and signature paddings. build returns the platform spec typed
 * as AlgorithmParameterSpec, the type that KeyPairGenerator.initialize accepts.
 */
package com.valmeza.esdevicefpsdk.soter.keygen;

import android.security.keystore.KeyGenParameterSpec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * 生成Soter密钥的参数
 */
public class KeyGenSpecBuilder {
    private final KeyGenParameterSpec.Builder builder;

    /**
     * Private so that instances come only from newInstance.
     */
    private KeyGenSpecBuilder(String alias, int purposes) {
        builder = new KeyGenParameterSpec.Builder(alias, purposes);
    }

    public static KeyGenSpecBuilder newInstance(String alias, int purposes) {
        return new KeyGenSpecBuilder(alias, purposes);
    }

    public KeyGenSpecBuilder setDigests(String... digests) {
        builder.setDigests(digests);
        return this;
    }

    public KeyGenSpecBuilder setSignaturePaddings(String... paddings) {
        builder.setSignaturePaddings(paddings);
        return this;
    }

    public AlgorithmParameterSpec build() {
        return builder.build();
    }
}
