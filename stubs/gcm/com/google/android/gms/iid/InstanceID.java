// Stand-in for Google's Instance ID client, which no registry serves. Called members only.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The identity of this install. Its id is made once and kept in the app's preferences; a token
 * is derived from that id, the sender and the scope, so each install and sender gets its own.
 */
public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid.stand-in";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("id", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}

	/**
	 * Blocks like the real call does; an empty sender or scope is refused as it would be.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null || scope.length() == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((getId() + "|" + authorizedEntity + "|" + scope).getBytes("UTF-8"));
			StringBuilder token = new StringBuilder(getId().substring(0, 8)).append(':');
			for (int i = 0; i < 24; i++) {
				token.append(String.format("%02x", hash[i]));
			}
			return token.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
