/*
 * Opens a URI in the platform's default browser through AWT Desktop; without desktop support it
 * only logs a warning and returns.
 */
package com.dornelix.oauth.sdk.iapi.desktop;

import com.dornelix.general.core.iapi.logging.StaticLoggerFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;

public class SystemBrowser {
	private static final Logger logger = StaticLoggerFactory.getLogger(SystemBrowser.class);

	public void visit(URI uri) throws IOException {
		if (!Desktop.isDesktopSupported()) {
			logger.warn("No desktop support found; cannot open system browser to requested URI.");
			return;
		}
		// This can still throw IOException, for example when no default browser can be found or
		// launched.
		Desktop.getDesktop().browse(uri);
	}
}
