// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.api.preferences;

import com.dornelix.general.core.api.plugin.ConfigurationScope;

import java.nio.file.Path;

/**
 * Access to configuration nodes. Each node is one file under {@code path} in the scope's folder;
 * the user scope's folder is {@code .dornelix} in the user's home (system property user.home).
 */
public interface IConfiguration {

    static IConfiguration create() {
        return (scope, path, nodeName) -> new FileConfigurationNode(
                Path.of(System.getProperty("user.home"), ".dornelix", path, nodeName));
    }

    IConfigurationNode getConfigurationNode(ConfigurationScope scope, String path, String nodeName);
}
