/*
 * Stores the username, password and port in the private "account" SharedPreferences file, and
 * reads them back as a three-element array in that same order.
 */
package com.valnorix.wisehome.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountSaveToLocal {

	public static boolean saveAccount(Context context, String strAccount,
			String strPassword, String strPort) {

		boolean isSaveAccount = false;

		SharedPreferences sp = context.getSharedPreferences("account",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("accountUsernameSaveLocalKey", strAccount);
		editor.putString("accountPasswordSaveLocalKey", strPassword);
		editor.putString("accountPortSaveLocalKey", strPort);
		// commit() writes synchronously and returns whether the write succeeded, and that becomes
		// the method's result.
		isSaveAccount = editor.commit();

		return isSaveAccount;
	}

	public static String[] getAccount(Context context) {

		SharedPreferences sp = context.getSharedPreferences("account",
				Context.MODE_PRIVATE);
		// Keys that were never saved read back as empty strings rather than null.
		String str_username = sp.getString("accountUsernameSaveLocalKey", "");
		String str_password = sp.getString("accountPasswordSaveLocalKey", "");
		String str_port = sp.getString("accountPortSaveLocalKey", "");

		String[] accountArray = new String[] { str_username, str_password,
				str_port };
		return accountArray;

	}
}
