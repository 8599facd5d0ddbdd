// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.iapi.security;

import java.util.Arrays;

public abstract class AbstractSecurityContext implements ISecurityContext {

    private final String name;

    protected AbstractSecurityContext(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    protected byte[] copyOf(byte[] input, int offset, int length) {
        return Arrays.copyOfRange(input, offset, offset + length);
    }
}
