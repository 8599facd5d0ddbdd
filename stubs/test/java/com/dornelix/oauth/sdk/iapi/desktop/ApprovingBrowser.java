// Stand-in for the user's browser, on the test classpath only (there is no desktop browser here): it visits
// the authorization request at a provider that approves at once and follows the redirect to the callback.
package com.dornelix.oauth.sdk.iapi.desktop;

import com.dornelix.general.core.iapi.uri.Scope;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApprovingBrowser extends SystemBrowser {

	/** The URIs handed to {@link #visit(URI)}, in order. */
	public final List<URI> visits = new CopyOnWriteArrayList<>();

	private final Scope uriScope;

	/**
	 * @param uriScope the platform's URI scope, to which a redirect to the application's URI scheme is handed
	 */
	public ApprovingBrowser(Scope uriScope) {
		this.uriScope = uriScope;
	}

	@Override
	public void visit(URI uri) throws IOException {
		visits.add(uri);
		while (uri != null) {
			if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
				// the operating system hands a URI of another scheme to the application that claims it
				uriScope.consumeUri(uri);
				return;
			}
			if (uri.getRawPath().isEmpty()) {
				// a browser asks for "/" where the URI has no path
				uri = URI.create(uri.getScheme() + "://" + uri.getRawAuthority() + "/"
						+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
			}
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setInstanceFollowRedirects(false);
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			uri = status / 100 == 3 && location != null ? uri.resolve(location) : null;
		}
	}
}
