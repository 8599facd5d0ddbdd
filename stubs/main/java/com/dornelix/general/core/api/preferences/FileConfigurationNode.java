// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.api.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A configuration node kept in one file.
 */
class FileConfigurationNode implements IConfigurationNode {

    private final Path file;

    FileConfigurationNode(Path file) {
        this.file = file;
    }

    @Override
    public boolean exists() {
        return Files.isRegularFile(file);
    }

    @Override
    public InputStream getInputStream() {
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        Files.createDirectories(file.getParent());
        return Files.newOutputStream(file);
    }

    @Override
    public void deleteConfiguration() throws IOException {
        Files.deleteIfExists(file);
    }
}
