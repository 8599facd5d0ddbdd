// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available: hands on to SLF4J.
package com.dornelix.general.core.iapi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StaticLoggerFactory {

    private StaticLoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
