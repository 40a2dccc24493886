/*
 * Runs MainActivity against a local GatewayServer that serves network.xml over HTTP and answers
 * device commands. The tests check each embedded tab's list, the replies that row taps produce,
 * the security-password check and the missing-file message. start serves an optional sample file
 * from a temporary folder, binds the gateway to two free loopback ports, and stores its address
 * and the security password in default preferences. It then launches the activity with extras that
 * point at the HTTP port. The helper until drains the main looper while polling, and toast() takes
 * one toast at a time.
 */
package com.valnorix.wisehome;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandbox.class)
public class TabsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private GatewayServer gw;
	private MainActivity a;

	private static int port() throws Exception {
		// The port is freed when the socket closes, so it is only likely to be free when the
		// gateway binds it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private void start(boolean sample) throws Exception {
		// Without this copy the gateway has no network.xml to serve, and
		// homeWithoutFileShowsMessage expects a 404 toast.
		if (sample)
			Files.copy(new File("stubs/gateway/network.xml").toPath(), tmp.getRoot().toPath().resolve("network.xml"));
		// A copy left at /sdcard/network.xml by an earlier test could otherwise be read instead of
		// a fresh download.
		new File("/sdcard/network.xml").delete();
		// port carries device commands (saved as IP_PORT); http serves the file (passed as the
		// port extra).
		int port = port(), http = port();
		gw = new GatewayServer(port, http, tmp.getRoot());
		gw.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IP_ADDR", "127.0.0.1")
				.putString("IP_PORT", "" + port).putString("ANFANG_PASSWORD", "1234").commit();
		a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("demo", true).putExtra("host", "127.0.0.1").putExtra("port", "" + http)).setup().get();
	}

	@After
	public void stop() {
		gw.close();
		new File("/sdcard/network.xml").delete();
	}

	private static void until(BooleanSupplier c) throws InterruptedException {
		// 500 rounds of 20 ms give about 10 s. idle() runs the results that background threads
		// posted.
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Resetting after the read means the next call waits for a new toast, not the same one.
	 */
	private static String toast() throws InterruptedException {
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		String t = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return t;
	}

	/**
	 * The tab's activity is looked up in LocalActivityManager under the id string passed by the
	 * caller, which here matches the button's name.
	 */
	private ListView tab(int btn, String id) {
		a.findViewById(btn).performClick();
		return (ListView) a.getLocalActivityManager().getActivity(id).findViewById(R.id.lvlist);
	}

	private static String rows(ListView l) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getCount(); i++)
			b.append(i == 0 ? "" : ",").append(l.getItemAtPosition(i));
		return b.toString();
	}

	private String tap(ListView l, int i) throws InterruptedException {
		// Reset first so toast() cannot return a toast shown before this tap.
		ShadowToast.reset();
		shadowOf(l).performItemClick(i);
		return toast();
	}

	private void loaded() throws Exception {
		start(true);
		// The home button being checked is the signal that start-up has finished.
		until(((RadioButton) a.findViewById(R.id.btnA))::isChecked);
	}

	@Test
	public void homeShowsGroupsAfterDownload() throws Exception {
		loaded();
		ListView l = (ListView) a.getLocalActivityManager().getActivity("btnA").findViewById(R.id.lvlist);
		// Group rows of the home tab, which row 5 below relies on.
		assertEquals("灯光,窗帘,音乐,家电,空调,情景模式,安防控制", rows(l));
		shadowOf(l).performItemClick(5);
		assertEquals("情景模式", shadowOf(a).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void eachTabListsItsEntries() throws Exception {
		loaded();
		// Rows in 【】 are headers. Row 9 here, 床头灯, is the same device as row 2 on the btnC tab.
		assertEquals("【客厅】,吊灯,窗帘,音响,电视,空调,回家模式,影院模式,【卧室】,床头灯,卷帘,睡眠模式,【全屋】",
				rows(tab(R.id.btnB, "btnB")));
		assertEquals("【灯光】,吊灯,床头灯,【窗帘】,窗帘,卷帘,【音乐】,音响,【家电】,电视,【空调】,空调",
				rows(tab(R.id.btnC, "btnC")));
		assertEquals("回家模式,影院模式,睡眠模式", rows(tab(R.id.btnD, "btnD")));
		assertEquals("外出布防,在家布防,撤防", rows(tab(R.id.btnE, "btnE")));
	}

	@Test
	public void tapsReachGatewayAndAnswerShows() throws Exception {
		loaded();
		// Example: btnC row 2 first reads 未知. After the taps on btnB row 9 and btnD row 0 both
		// answer 成功, the same row reads 开.
		assertEquals("未知", tap(tab(R.id.btnC, "btnC"), 2));
		assertEquals("成功", tap(tab(R.id.btnB, "btnB"), 9));
		assertEquals("成功", tap(tab(R.id.btnD, "btnD"), 0));
		assertEquals("开", tap(tab(R.id.btnC, "btnC"), 2));
	}

	private String secure(String password) throws InterruptedException {
		// Row 2 is 撤防. The dialog's only view is the password EditText.
		shadowOf(tab(R.id.btnE, "btnE")).performItemClick(2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(password);
		ShadowToast.reset();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String t = toast();
		// Queries device 0303 so the second toast reports the security state after the attempt.
		Home_SubActivity.send(a, "0303", "query", "state");
		return t + "," + toast();
	}

	@Test
	public void securityNeedsSavedPassword() throws Exception {
		loaded();
		// A wrong password leaves the state 未知; the saved 1234 succeeds and gives 撤防.
		assertEquals("密码错误,未知", secure("0000"));
		assertEquals("成功,撤防", secure("1234"));
	}

	@Test
	public void homeWithoutFileShowsMessage() throws Exception {
		start(false);
		// String.valueOf turns a missing toast into "null", so contains() is safe before any toast
		// appears.
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("404"));
		a.findViewById(R.id.btnA).performClick();
		HomeActivity h = (HomeActivity) a.getLocalActivityManager().getActivity("btnA");
		assertEquals("无法读取设备文件 /sdcard/network.xml", ((TextView) h.findViewById(R.id.txtTitle)).getText());
		assertEquals(0, ((ListView) h.findViewById(R.id.lvlist)).getCount());
	}
}
