/*
 * Gives the connection manager its context at process start, before any screen sends.
 */
package com.valnorix.wisehome;

import android.app.Application;

import com.valnorix.wisehome.network.ConnectManagerImpl;

public class WiseHomeApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ConnectManagerImpl.init(this);
	}
}
