// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.iapi.security;

/**
 * A named context that turns input bytes into the key and initial vector of a cipher.
 */
public interface ISecurityContext {

    String getName();

    byte[] generateKey(byte[] input, int length);

    byte[] generateInitialVector(byte[] input, int length);
}
