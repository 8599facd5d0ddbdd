// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.iapi.util;

public final class StringUtilities {

    private StringUtilities() {
    }

    public static boolean isNullorEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
