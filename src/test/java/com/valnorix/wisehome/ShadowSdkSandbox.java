package com.valnorix.wisehome;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host set-up: lets LocalActivityManager embed the tabs under Robolectric on SDK 35. */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandbox {
	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
		return false;
	}
}
