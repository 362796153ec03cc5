package scd.atfm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user does: activities started by their intents, touches on buttons and
 * dialogs, the main looper and the workers let finish, then the screen read back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeShell() {
		Mtd.stopSearch = true;
		Mtd.close();
		Mtd.BUSY = false;
		Mtd.client = null;
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences("ATFM_preferences", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, letting worker threads go on. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			SystemClock.sleep(0);
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	static void idle() {
		waitFor(() -> true);
	}

	/** A finger put down and lifted inside the view. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Touches a view of the dialog on screen. */
	static void tapDialog(int id) {
		Dialog d = dialog();
		assertTrue("dialog showing", d != null && d.isShowing());
		touch(d.findViewById(id));
	}

	static String mkdirs(File f) {
		f.mkdirs();
		return f.getPath() + "/";
	}
}
