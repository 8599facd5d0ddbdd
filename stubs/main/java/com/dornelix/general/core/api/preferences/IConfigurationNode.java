// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.api.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One stored piece of configuration.
 */
public interface IConfigurationNode {

    boolean exists();

    /**
     * @return the node's content, or null when the node does not exist or cannot be read.
     */
    InputStream getInputStream();

    /**
     * @return a stream that replaces the node's content.
     */
    OutputStream getOutputStream() throws IOException;

    void deleteConfiguration() throws IOException;
}
