/*
 * Routes each access-token request to a delegate chosen by the provider's realm type, passing the
 * callbacks and interactive flag through unchanged. The delegate map is copied into a private
 * HashMap at construction, so later edits to the caller's map don't affect routing, while
 * addRealmType can still add or replace entries afterwards.
 */
package com.dornelix.oauth.sdk.iapi.desktop;

import com.dornelix.oauth.sdk.api.AccessTokenSource;
import com.dornelix.oauth.sdk.api.AuthorizationNeededException;
import com.dornelix.oauth.sdk.api.OAuthProvider;
import com.dornelix.oauth.sdk.api.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class DesktopTokenSource implements AccessTokenSource {

	private final Map<String, AccessTokenSource> delegatesByRealmType;

	public DesktopTokenSource(Map<String, AccessTokenSource> delegatesByRealmType) {
		this.delegatesByRealmType = new HashMap<>(Utilities.nonNull(delegatesByRealmType));
	}

	public void addRealmType(String type, AccessTokenSource sourceForRealmsOfThisType) {
		// Replaces any existing delegate for that type; a null source is stored as given and then
		// treated as missing by getAccessToken.
		delegatesByRealmType.put(type, sourceForRealmsOfThisType);
	}

	@Override
	public void getAccessToken(OAuthProvider provider, BiConsumer<String, Map<String, Object>> receiveToken,
			Consumer<Exception> onError, boolean interactive) throws AuthorizationNeededException {

		String realmType = provider.getType();
		AccessTokenSource delegate = delegatesByRealmType.get(realmType);
		// An unknown type is reported through onError rather than thrown, and receiveToken is
		// never called in that case.
		if (delegate == null) {
			onError.accept(new RuntimeException("No token source for realm type: " + realmType));
			return;
		}

		delegate.getAccessToken(provider, receiveToken, onError, interactive);
	}

}
