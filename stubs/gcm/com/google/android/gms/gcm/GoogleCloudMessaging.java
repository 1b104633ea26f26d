// Stand-in for Google Cloud Messaging, which no registry serves. Called members only.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	/** The scope of a token that a sender uses to send messages to this app. */
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
