// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.api.plugin;

/**
 * Where configuration is kept; the user scope is a folder in the user's home.
 */
public enum ConfigurationScope {
    UserScope
}
