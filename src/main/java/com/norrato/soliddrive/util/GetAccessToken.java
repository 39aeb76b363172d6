/*
 * Exchanges an authorization code for tokens by posting a URL-encoded form to the given token
 * address and parsing the reply body as JSON.
 */
package com.norrato.soliddrive.util;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Trades a sign-in code for a token at the token endpoint.
 */
public class GetAccessToken {

	/**
	 * Posts the form and returns the reply, or null when the request fails.
	 */
	public JSONObject gettoken(String address, String code, String clientId,
			String clientSecret, String redirectUri, String grantType) {
		try {
			// Every value is encoded, so a code holding & or = cannot split the form, e.g. a/b is
			// sent as a%2Fb.
			String form = "code=" + URLEncoder.encode(code, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
					+ "&grant_type=" + URLEncoder.encode(grantType, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// getInputStream throws IOException on an HTTP error status, and a body that is not
			// JSON throws JSONException; both paths end in the null return.
			return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
