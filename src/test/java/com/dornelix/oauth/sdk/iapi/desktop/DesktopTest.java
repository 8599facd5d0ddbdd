/*
 * Checks that the global token source is a DesktopTokenSource that hands getAccessToken to the
 * handler registered for the provider's realm type. An unknown type is reported through onError.
 * It also checks that the system browser logs a warning when there is no desktop to open a URI
 * with.
 */
package com.dornelix.oauth.sdk.iapi.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dornelix.oauth.sdk.api.OAuth;
import com.dornelix.oauth.sdk.api.OAuthProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Job 9: the token source per realm type; job 10: the system browser without desktop support.
 */
class DesktopTest {

	/**
	 * Only the realm type varies; it is the key the token source looks up.
	 */
	static OAuthProvider provider(String type) {
		return new OAuthProvider("client", "realm", type, "https://provider.example/authorize",
				"https://provider.example/token", "https://provider.example", new String[0]);
	}

	@Test
	void tokenSourceDelegatesByRealmType() {
		// assertInstanceOf returns the value already cast, so the test can reach addRealmType.
		DesktopTokenSource source = assertInstanceOf(DesktopTokenSource.class, OAuth.getTokenSource());
		List<Object> delegated = new ArrayList<>();
		// The handler records its first three arguments; the interactive flag is not recorded.
		source.addRealmType("desktop-test", (provider, onToken, onError, interactive) ->
				delegated.addAll(List.of(provider, onToken, onError)));
		OAuthProvider provider = provider("desktop-test");
		BiConsumer<String, Map<String, Object>> onToken = (token, params) -> { };
		List<Exception> errors = new ArrayList<>();
		Consumer<Exception> onError = errors::add;

		source.getAccessToken(provider, onToken, onError, true);
		// The handler must receive the very same provider and callbacks, in order, and no error
		// must be reported.
		assertEquals(List.of(provider, onToken, onError), delegated);
		assertEquals(List.of(), errors);

		source.getAccessToken(provider("unknown-type"), onToken, onError, true);
		// An unregistered type is reported to onError with this message rather than thrown.
		assertEquals("No token source for realm type: unknown-type", errors.get(0).getMessage());
	}

	@Test
	void browserWithoutDesktopWarns() throws Exception {
		// A ListAppender on SystemBrowser's logger captures logged events; the cast holds because
		// SLF4J is bound to logback in these tests.
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		((Logger) LoggerFactory.getLogger(SystemBrowser.class)).addAppender(appender);

		new SystemBrowser().visit(URI.create("https://provider.example/authorize"));

		// visit must not throw, and its first logged event must be at WARN level.
		assertSame(ch.qos.logback.classic.Level.WARN, appender.list.get(0).getLevel());
	}
}
