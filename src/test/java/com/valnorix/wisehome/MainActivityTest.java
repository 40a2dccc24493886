/*
 * Robolectric tests for MainActivity's title-bar ribbon menu, its three settings dialogs, the
 * version dialog, the two-step back-key exit and the options menu. setUp builds and resumes the
 * activity, takes the menu's ListView and the default SharedPreferences, and waits for exactly two
 * start-up toasts. A test opens a dialog with pick, sets its fields with fill, and confirms with
 * ok. It then checks the stored preference keys or the toasts shown.
 */
package com.valnorix.wisehome;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.function.BooleanSupplier;

import com.darvds.ribbonmenu.RibbonMenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowSdkSandbox makes isSdkSandboxActivityIntent return false, so the activity can be built
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandbox.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity a;
	private ListView list;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		// setup() drives the activity through create, start and resume, so its views and listeners
		// exist before the lookups below.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		// In RibbonMenuView the switch button is added first and the list second, so child 1 is
		// the menu list.
		list = (ListView) ((RibbonMenuView) a.findViewById(R.id.workoutMenuView)).getChildAt(1);
		sp = PreferenceManager.getDefaultSharedPreferences(a);
		// The count is checked for equality, so an extra start-up toast fails every test here.
		await(2);
	}

	/**
	 * Polls until at least toasts toasts have been shown, then asserts the count is exactly
	 * toasts.
	 */
	static void await(int toasts) throws InterruptedException {
		await(() -> ShadowToast.shownToastCount() >= toasts);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	// runs the main looper's posted work until done holds, for up to 10 s
	static void await(BooleanSupplier done) throws InterruptedException {
		// Sleeping gives background threads time to run, and idle() then runs whatever they posted
		// to the main looper. The final assertTrue turns a timeout into a test failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Shows the menu and clicks a row by position. The returned dialog is whatever
	 * ShadowAlertDialog recorded last, so a row that opens no dialog would return an older one.
	 */
	private AlertDialog pick(int item) {
		a.findViewById(R.id.titlebarBtnRight).performClick();
		// A null view and id 0 are enough because the menu's item listener uses only the position.
		list.performItemClick(null, item, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void fill(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private String text(AlertDialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	private void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs work posted by the button handler, such as toasts, before the test asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void opensWithTabsAndHiddenMenu() {
		assertNotNull(a.findViewById(R.id.titlebarBtnRight));
		assertEquals("首页", ((RadioButton) a.findViewById(R.id.btnA)).getText().toString());
		assertEquals("安防控制", ((RadioButton) a.findViewById(R.id.btnE)).getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		// Rows in order: 0 user password, 1 network parameters, 2 video user, 3 version info.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("设置用户密码", list.getAdapter().getItem(0).toString());
	}

	@Test
	public void titleButtonTogglesMenuAndItemOpensDialog() {
		a.findViewById(R.id.titlebarBtnRight).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		a.findViewById(R.id.titlebarBtnRight).performClick();
		assertEquals(View.GONE, list.getVisibility());
		AlertDialog d = pick(3);
		// Clicking a row hides the list again before the callback runs.
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(d.isShowing());
		assertEquals("版本信息", shadowOf(d).getTitle().toString());
		assertEquals("1.0", shadowOf(d).getMessage().toString());
	}

	@Test
	public void passwordSavedOnlyWhenBothMatch() {
		AlertDialog d = pick(0);
		// The password dialog reuses the ipaddr and iport field ids for its two password entries.
		fill(d, R.id.ipaddr, "abc");
		fill(d, R.id.iport, "abd");
		ok(d);
		assertTrue(ShadowToast.showedToast("两次输入的密码不一致，请重新输入"));
		// Example: "abc" against "abd" shows the mismatch toast and leaves ANFANG_PASSWORD unset.
		assertFalse(sp.contains("ANFANG_PASSWORD"));
		d = pick(0);
		fill(d, R.id.ipaddr, "abc");
		fill(d, R.id.iport, "abc");
		ok(d);
		assertEquals("abc", sp.getString("ANFANG_PASSWORD", null));
	}

	@Test
	public void networkParamsPrefilledAndSaved() {
		// commit() writes synchronously, so the dialog reads these values when it opens.
		sp.edit().putString("IP_ADDR", "127.0.0.1").putString("IP_PORT", "1").commit();
		AlertDialog d = pick(1);
		assertEquals("127.0.0.1", text(d, R.id.ipaddr));
		assertEquals("1", text(d, R.id.iport));
		fill(d, R.id.iport, "2");
		ok(d);
		assertEquals("127.0.0.1", sp.getString("IP_ADDR", null));
		assertEquals("2", sp.getString("IP_PORT", null));
	}

	@Test
	public void videoUserPrefilledAndSaved() {
		sp.edit().putString("USERNAME", "u").putString("PASSWORD", "p").commit();
		AlertDialog d = pick(2);
		assertEquals("u", text(d, R.id.username));
		assertEquals("p", text(d, R.id.password));
		fill(d, R.id.username, "v");
		ok(d);
		assertEquals("v", sp.getString("USERNAME", null));
		assertEquals("p", sp.getString("PASSWORD", null));
	}

	@Test
	public void firstBackWarnsSecondExitsAndDisconnects() throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// The first BACK event is consumed and only shows the hint toast.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
		assertTrue(ShadowToast.showedToast("再按一次退出程序"));
		assertFalse(a.isFinishing());
		// The second event is timed 1000 ms after the first and makes the activity finish.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t, t + 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(a.isFinishing());
		controller.destroy();
		// Destroying the activity disconnects from the gateway. Polling waits for the logged
		// disconnect status instead of checking the log at once.
		await(() -> ShadowLog.getLogs().stream().anyMatch(l -> "已断开".equals(l.msg)));
	}

	@Test
	public void optionsMenuHasSettings() {
		// RoboMenu gives onCreateOptionsMenu a menu to inflate into without a real window.
		RoboMenu m = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(m));
		assertEquals("设置", m.findItem(R.id.action_settings).getTitle().toString());
	}
}
