// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.iapi.security;

public enum SecurityAlgorithm {
    AES_GCM("AES", "AES/GCM/NoPadding", 16, 12);

    final String keyAlgorithm;
    final String transformation;
    final int keyLength;
    final int ivLength;

    SecurityAlgorithm(String keyAlgorithm, String transformation, int keyLength, int ivLength) {
        this.keyAlgorithm = keyAlgorithm;
        this.transformation = transformation;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
    }
}
