/*
 * Saves access and refresh tokens for two realms, then checks that they read back and that storage
 * is isolated by its first constructor argument. It also checks that no stored file holds the
 * plain token text and that clearTokens removes only one realm's files. Home is redirected to a
 * temporary directory before any storage is used.
 */
package com.dornelix.oauth.sdk.iapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: tokens kept encrypted per realm in the user's configuration.
 */
class SecureTokenStorageTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void useTemporaryHome() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void tokensAreKeptEncryptedPerRealmAndCleared() throws Exception {
		SecureTokenStorage storage = new SecureTokenStorage("app", "oauth");
		storage.saveAccessToken("realm-a", "access-secret-a");
		storage.saveRefreshToken("realm-a", "refresh-secret-a");
		storage.saveAccessToken("realm-b", "access-secret-b");

		assertEquals("access-secret-a", storage.getAccessToken("realm-a"));
		assertEquals("refresh-secret-a", storage.getRefreshToken("realm-a"));
		assertEquals("access-secret-b", storage.getAccessToken("realm-b"));
		// A token type never saved for a realm reads as null.
		assertNull(storage.getRefreshToken("realm-b"));
		// A storage created with a different first argument finds nothing under the same realm.
		assertNull(new SecureTokenStorage("other-app", "oauth").getAccessToken("realm-a"));

		List<Path> files;
		try (Stream<Path> walk = Files.walk(home)) {
			files = walk.filter(Files::isRegularFile).toList();
		}
		// Three files, one per saved token, and none contains "secret", which appears in every
		// saved value.
		assertEquals(3, files.size());
		for (Path file : files) {
			assertFalse(Files.readString(file).contains("secret"), file.toString());
		}

		storage.clearTokens("realm-a");
		assertNull(storage.getAccessToken("realm-a"));
		assertNull(storage.getRefreshToken("realm-a"));
		assertEquals("access-secret-b", storage.getAccessToken("realm-b"));
		// files was listed before clearing, so counting the files that still exist leaves only
		// realm-b's access token file.
		assertEquals(1, files.stream().filter(Files::exists).count());
	}
}
