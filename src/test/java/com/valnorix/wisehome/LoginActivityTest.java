/*
 * Robolectric tests that fill the login form, press a button, and check that the started intent
 * targets the main screen. Each test then builds that screen from the intent. A local server is
 * started before each test on two free ports with a stub directory and closed afterward. The tests
 * check the saved account, the download toast, and the error shown for a port with no listener.
 */
package com.valnorix.wisehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandbox.class)
public class LoginActivityTest {
	private GatewayServer gw;
	private int httpPort;
	private LoginActivity login;

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket closes before returning, so
		// the port is only likely to still be free.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		httpPort = freePort();
		gw = new GatewayServer(freePort(), httpPort, new File("stubs/gateway"));
		gw.start();
		login = Robolectric.setupActivity(LoginActivity.class);
	}

	@After
	public void tearDown() {
		gw.close();
	}

	/**
	 * Builds the main screen from the exact intent the click produced, so extras and saved
	 * preferences reach it as they would in the app. It then calls MainActivityTest.await(2)
	 * before returning.
	 */
	private MainActivity go(int button, int port) throws Exception {
		((EditText) login.findViewById(R.id.etEmailaddress)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.etPort)).setText("" + port);
		((EditText) login.findViewById(R.id.etPassword)).setText("pw");
		login.findViewById(button).performClick();
		Intent i = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		MainActivityTest.await(2);
		return a;
	}

	@Test
	public void loginSavesAccountAndDownloads() throws Exception {
		MainActivity a = go(R.id.buttonLogin, httpPort);
		// getAccount returns address, password and port in the order saveAccount received them.
		assertArrayEquals(new String[] { "127.0.0.1", "pw", "" + httpPort },
				com.valnorix.wisehome.util.AccountSaveToLocal.getAccount(a));
		assertTrue(ShadowToast.showedToast("下载成功"));
		assertTrue(((RadioButton) a.findViewById(R.id.btnA)).isChecked());
	}

	@Test
	public void simplyVisitDownloadsWithoutSaving() throws Exception {
		MainActivity a = go(R.id.simplyvisit, httpPort);
		assertTrue(ShadowToast.showedToast("下载成功"));
		// On the visit path, the account preferences file stays empty.
		assertTrue(a.getSharedPreferences("account", 0).getAll().isEmpty());
	}

	@Test
	public void deadAddressShowsError() throws Exception {
		// A port that was just freed has no listener, so the connection is refused and the latest
		// toast starts with the ConnectException class name.
		MainActivity a = go(R.id.simplyvisit, freePort());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));
		assertFalse(((RadioButton) a.findViewById(R.id.btnA)).isChecked());
	}
}
