/*
 * Stores access and refresh tokens per realm in user-scope configuration nodes under path, one
 * node per realm and token type. Each value is encrypted with AES-GCM through SecurityUtils using
 * a context built from contextName, Base64-encoded and written as one line; reading decodes that
 * first line back. Writing null deletes the node, which is how clearTokens removes both tokens.
 */
package com.dornelix.oauth.sdk.iapi;

import com.dornelix.general.core.api.plugin.ConfigurationScope;
import com.dornelix.general.core.api.preferences.IConfiguration;
import com.dornelix.general.core.api.preferences.IConfigurationNode;
import com.dornelix.general.core.iapi.logging.StaticLoggerFactory;
import com.dornelix.general.core.iapi.security.AbstractSecurityContext;
import com.dornelix.general.core.iapi.security.ISecurityContext;
import com.dornelix.general.core.iapi.security.SecurityAlgorithm;
import com.dornelix.general.core.iapi.security.SecurityUtils;
import com.dornelix.general.core.iapi.util.StringUtilities;
import com.dornelix.oauth.sdk.api.TokenStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;

/**
 * To store tokens encrypted in the user configuration
 *
 */
public class SecureTokenStorage implements TokenStorage {

	private static final String AUTH_TOKEN = "token";

	private static final String REFRESH_TOKEN = "refresh_token";

	protected String path;

	private final ISecurityContext context;

	public SecureTokenStorage(String contextName, String path) {
		this.path = path;
		this.context = new AbstractSecurityContext(contextName) {

			@Override
			public byte[] generateKey(byte[] input, int length) {
				return copyOf(input, 5, length);
			}

			@Override
			public byte[] generateInitialVector(byte[] input, int length) {
				return copyOf(input, 15, length);
			}
		};
	}

	/**
	 * The node name is the Base64 of the realm's UTF-8 bytes with '/' replaced by '_' so the name
	 * holds no slash, followed by the type; realm "abc" with AUTH_TOKEN gives "YWJj" + "token" =
	 * "YWJjtoken". A null realm yields just the type, so all null-realm callers share one node.
	 */
	public String composeId(String realm, String type) {
		if (realm != null) {
			return Base64.encodeBase64String(realm.getBytes(StandardCharsets.UTF_8)).replace('/', '_') + type;
		} else {
			return type;
		}
	}

	/**
	 * Returns null when the node is missing, has no stream or an empty first line, or when
	 * decoding or decryption fails; failures are logged rather than thrown, so callers see them as
	 * no stored token.
	 */
	protected String readEncrypted(String nodeName) {
		String token = null;
		IConfigurationNode node = IConfiguration.create()
				.getConfigurationNode(ConfigurationScope.UserScope, path, nodeName);
		if (node.exists()) {
			InputStream inputStream = node.getInputStream();
			if (inputStream != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
					String encryptedToken = reader.readLine();
					if (!StringUtilities.isNullorEmpty(encryptedToken)) {
						token = SecurityUtils.decode(Base64.decodeBase64(encryptedToken), context);
					}
				} catch (IOException | GeneralSecurityException e) {
					StaticLoggerFactory.getLogger(getClass()).error("Failed to read value from storage", e);
				}
			}
		}
		return token;
	}

	/**
	 * A null value deletes the node instead of writing; encryption failures are rethrown as
	 * IOException so callers deal with a single exception type.
	 */
	protected void writeEncrypted(String nodeName, String value) throws IOException {
		IConfigurationNode node = IConfiguration.create()
				.getConfigurationNode(ConfigurationScope.UserScope, path, nodeName);
		if (value != null) {
			try (PrintWriter writer = new PrintWriter(node.getOutputStream())) {
				byte[] encryptedToken = SecurityUtils.encodeString(value, context, SecurityAlgorithm.AES_GCM);
				writer.println(Base64.encodeBase64String(encryptedToken));
			} catch (GeneralSecurityException e) {
				throw new IOException("Failed to write value to storage", e);
			}
		} else {
			node.deleteConfiguration();
		}
	}

	public void saveAccessToken(String realm, String token) throws IOException {
		writeEncrypted(composeId(realm, AUTH_TOKEN), token);
	}

	public String getAccessToken(String realm) {
		return readEncrypted(composeId(realm, AUTH_TOKEN));
	}

	public void saveRefreshToken(String realm, String token) throws IOException {
		writeEncrypted(composeId(realm, REFRESH_TOKEN), token);
	}

	public String getRefreshToken(String realm) {
		return readEncrypted(composeId(realm, REFRESH_TOKEN));
	}

	/**
	 * An IOException from the first deletion skips the second, and either way it is only logged,
	 * so callers are not told whether tokens remain.
	 */
	public void clearTokens(String realm) {
		try {
			writeEncrypted(composeId(realm, AUTH_TOKEN), null);
			writeEncrypted(composeId(realm, REFRESH_TOKEN), null);
		} catch (IOException e) {
			StaticLoggerFactory.getLogger(getClass()).warn("Unable to clear tokens {}", e.getMessage());
		}
	}
}
