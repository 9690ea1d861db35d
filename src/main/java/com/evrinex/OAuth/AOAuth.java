/*
 * Signs requests to a storage service with OAuth 1.0 through the net.oauth client, and holds the
 * consumer credentials and the current token. login trades a username and password for an access
 * token in one x_auth POST to the access endpoint. It stores the token, secret and session handle
 * in fields and in the shared mProps table. Every later request goes through sendRequestInternal,
 * which reuses one lazily built accessor and loads its token secret from mProps, so a login or
 * request-token step must run first for calls to carry a token secret.
 */
package com.evrinex.OAuth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

public class AOAuth {
	/**
	 * Each Action_ value is an index into ActionTable, so the two must stay in the same order.
	 */
	public static final int Action_Request = 0;
	public static final int Action_Access = 1;
	public static final int Action_Authorize = 2;
	public static final int Action_Other = 3;

	public static final String[] ActionTable = { "request", "access", "authorize",
			"other" };

	public static final String ApiUrl = "http://staging.example";

	public static final String RequestUrl = "https://auth.example/OAuth/RequestToken";
	public static final String AuthorizationUrl = "https://auth.example/OAuth/Authorize";
	public static final String AccessUrl = "https://auth.example/OAuth/AccessToken";
	public static final String InvalidateUrl = "https://auth.example/OAuth/InvalidateToken";

	/**
	 * String table shared by the steps: the provider URLs read by createOAuthAccessor, plus the
	 * request token, access token and token secret written by login and execute.
	 */
	private Properties mProps;

	private OAuthAccessor mOAuthAccessor;
	private String mAccessToken;
	private String mAccessTokenSecret;
	private String mSessionHandle;
	private boolean mInit;
	private boolean mWrongAccount;

	public static final String ConsumerKey = "YOUR_CONSUMER_KEY";
	public static final String ConsumerSecret = "YOUR_CONSUMER_SECRET";

	public AOAuth() {
		mProps = null;
		mOAuthAccessor = null;
		mAccessToken = null;
		mAccessTokenSecret = null;
		mSessionHandle = null;
		mInit = false;
		mWrongAccount = false;

		initProperties();
	}

	public boolean Init() {
		return mInit;
	}

	public boolean WrongAccount() {
		return mWrongAccount;
	}

	/**
	 * Returns true only when the access endpoint answered with a token. A response without a token
	 * returns false at once. Any IOException, OAuthException or URISyntaxException also gives
	 * false, and only an OAuthException sets the wrong-account flag, which each login clears first.
	 */
	public boolean login(String username, String password) {
		boolean init = true;
		mWrongAccount = false;
		
		try {
			Properties paramProps = new Properties();
			paramProps.setProperty(OAuth.OAUTH_CONSUMER_KEY, ConsumerKey);
			paramProps.setProperty("oauth_consumer_secret",
					ConsumerSecret);
			paramProps.setProperty("x_auth_username", username);
			paramProps.setProperty("x_auth_password", password);
			paramProps.setProperty("x_auth_mode",
					"client_auth");

			String url = AccessUrl;
			OAuthMessage response = sendRequest(paramProps, url, "POST");

			mAccessToken = response.getToken();
			if (mAccessToken != null) {
				mAccessTokenSecret = response
						.getParameter(OAuth.OAUTH_TOKEN_SECRET);
				mSessionHandle = response
						.getParameter("oauth_session_handle");

				// The secret stored here is what sendRequestInternal puts on the accessor, so
				// later calls are signed with it. Properties rejects null values, so the response
				// must carry both parameters.
				mProps.setProperty("accessToken",
						response.getParameter(OAuth.OAUTH_TOKEN));
				mProps.setProperty("tokenSecret",
						response.getParameter(OAuth.OAUTH_TOKEN_SECRET));

				mInit = true;
			} else {
				return false;
			}
		} catch (IOException e) {
			init = false;
			e.printStackTrace();
		} catch (OAuthException e) {
			init = false;
			e.printStackTrace();
			mWrongAccount = true;
		} catch (URISyntaxException e) {
			init = false;
			e.printStackTrace();
		}

		return init;
	}

	/**
	 * Clears only local state, so Init reports false, getToken returns null and later requests are
	 * signed without the old token secret until the next login.
	 */
	public void logout() {
		Properties paramProps = new Properties();
		paramProps.setProperty(OAuth.OAUTH_CONSUMER_KEY, ConsumerKey);
		if (mAccessToken != null)
			paramProps.setProperty(OAuth.OAUTH_TOKEN, mAccessToken);
		if (mSessionHandle != null)
			paramProps.setProperty("oauth_session_handle", mSessionHandle);

		mProps.remove("accessToken");
		mProps.remove("tokenSecret");
		mAccessToken = null;
		mAccessTokenSecret = null;
		mSessionHandle = null;
		mInit = false;
	}

	public String getToken() {
		return mAccessToken;
	}

	public String getTokenSecret() {
		return mAccessTokenSecret;
	}

	/**
	 * action must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException, which these
	 * catches do not cover. Checked failures are printed and give null, and so does the
	 * request-token step, which returns no message.
	 */
	public OAuthMessage perform(int action) {
		try {
			return execute(ActionTable[action]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void initProperties() {
		mProps = new Properties();
		mProps.setProperty("consumerKey", ConsumerKey);
		mProps.setProperty("consumerSecret", ConsumerSecret);
		mProps.setProperty("requestUrl", RequestUrl);
		mProps.setProperty("authorizationUrl", AuthorizationUrl);
		mProps.setProperty("accessUrl", AccessUrl);
	}

	private OAuthAccessor createOAuthAccessor() {
		String consumerKey = ConsumerKey;
		String callbackUrl = null;
		String consumerSecret = ConsumerSecret;
		String reqUrl = mProps.getProperty("requestUrl");
		String authzUrl = mProps.getProperty("authorizationUrl");
		String accessUrl = mProps.getProperty("accessUrl");

		OAuthServiceProvider provider = new OAuthServiceProvider(reqUrl,
				authzUrl, accessUrl);
		OAuthConsumer consumer = new OAuthConsumer(callbackUrl, consumerKey,
				consumerSecret, provider);
		return new OAuthAccessor(consumer);
	}

	public OAuthMessage sendRequest(Map map, String url, String method)
			throws IOException, URISyntaxException, OAuthException {
		return sendRequestInternal(map, url, method);
	}

	private OAuthMessage sendRequestInternal(Map map, String url, String method)
			throws IOException, URISyntaxException, OAuthException {
		// Each map entry becomes one request parameter; keys and values must be Strings or the
		// casts throw ClassCastException.
		List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
		Iterator iter = map.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			params.add(new OAuth.Parameter((String) (entry.getKey()),
					(String) entry.getValue()));
		}

		// One accessor is built on first use and kept. Its token secret is refreshed from mProps
		// before every call, so a secret stored by login or a request-token step is picked up.
		if (mOAuthAccessor == null) {
			mOAuthAccessor = createOAuthAccessor();
		}
		mOAuthAccessor.tokenSecret = mProps.getProperty("tokenSecret");

		OAuthClient client = new OAuthClient(new HttpClient4());
		return client.invoke(mOAuthAccessor, method, url, params);
	}

	/**
	 * Dispatches on the action name; any other string is taken as a URL and posted with the stored
	 * access token.
	 */
	private OAuthMessage execute(String operation) throws IOException,
			OAuthException, URISyntaxException {

		OAuthMessage response = null;

		if (ActionTable[Action_Request].equals(operation)) {
			OAuthAccessor accessor = createOAuthAccessor();
			OAuthClient client = new OAuthClient(new HttpClient4());

			List<Map.Entry> params = new ArrayList<Map.Entry>();

			client.getRequestToken(accessor, "POST", params);

			// getRequestToken fills the accessor's token fields. This accessor is not the cached
			// one, so copying them into mProps is what makes the secret reach sendRequestInternal.
			mProps.setProperty("requestToken", accessor.requestToken);
			mProps.setProperty("tokenSecret", accessor.tokenSecret);
		} else if (ActionTable[Action_Access].equals(operation)) {
			OAuthAccessor accessor = createOAuthAccessor();
			OAuthClient client = new OAuthClient(new HttpClient4());

			List<Map.Entry> params = new ArrayList<Map.Entry>();
			OAuth.Parameter nick = new OAuth.Parameter("x_auth_username", "example_user");
			params.add(nick);
			OAuth.Parameter pass = new OAuth.Parameter("x_auth_password", "PASSWORD_PLACEHOLDER");
			params.add(pass);
			OAuth.Parameter permission = new OAuth.Parameter("x_auth_mode",
					"client_auth");
			params.add(permission);

			// Posts the x_auth parameters to the provider's request URL and keeps the returned
			// token and secret in mProps for the next signed call.
			response = client.getRequestTokenResponse(accessor, "POST", params);
			
			mProps.setProperty("accessToken",
					response.getParameter(OAuth.OAUTH_TOKEN));
			mProps.setProperty("tokenSecret",
					response.getParameter(OAuth.OAUTH_TOKEN_SECRET));
		} else if (ActionTable[Action_Authorize].equals(operation)) {
			Properties paramProps = new Properties();
			// Sends a GET to the authorization URL with no extra parameters, signed like any other
			// sendRequest call.
			response = sendRequest(paramProps, AuthorizationUrl, "GET");
		} else {
			// Any other operation is treated as a URL to call with the access token.
			Properties paramProps = new Properties();
			paramProps.setProperty(OAuth.OAUTH_TOKEN,
					mProps.getProperty("accessToken"));
			response = sendRequest(paramProps, operation, "POST");
		}
		return response;
	}
}
