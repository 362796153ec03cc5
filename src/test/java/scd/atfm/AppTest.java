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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

	File src, dst;

	/** FileMan with tab 0 on the folder src and tab 1 on dst. */
	FileMan twoTabs() throws Exception {
		src = new File(tmp.getRoot(), "src");
		dst = new File(tmp.getRoot(), "dst");
		prefs().edit().putString("ATFM_dir0", dir(src)).putString("ATFM_dir1", dir(dst)).commit();
		return launch();
	}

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
			if (condition.getAsBoolean()) {
				// what a worker posted just before the condition turned true
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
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

	/** The folder's path as the app writes it, with a trailing slash. */
	static String dir(File f) {
		f.mkdirs();
		return f.getPath() + "/";
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()));
	}

	/** Starts FileMan from the launcher, accepts the agreement if it shows, waits for the list. */
	static FileMan launch() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage("scd.atfm");
		FileMan fm = Robolectric.buildActivity(FileMan.class, launch).setup().get();
		Dialog d = dialog();
		if (d != null && d.isShowing() && "License agreement".equals(text(d, R.id.title)))
			touch(d.findViewById(R.id.button1));
		settle(fm);
		return fm;
	}

	/** Waits until no file job, listing or progress dialog is running. */
	static void settle(FileMan fm) {
		waitFor(() -> !Mtd.BUSY && !fm.isLoading
				&& !(dialog() instanceof CustomProgress && dialog().isShowing()));
	}

	static ListView list(FileMan fm, int page) {
		return (ListView) ((ViewGroup) fm.findViewById(R.id.pager)).getChildAt(page);
	}

	static ListView list(FileMan fm) {
		return list(fm, ((CustomViewPager) fm.findViewById(R.id.pager)).getCurrentItem());
	}

	static List<String> rows(FileMan fm) {
		List<String> names = new ArrayList<String>();
		ListView lv = list(fm);
		for (int i = 0; i < lv.getCount(); i++)
			names.add(((FileMan_ListItem) lv.getItemAtPosition(i)).getText1());
		return names;
	}

	static FileMan_ListItem row(FileMan fm, String name) {
		return (FileMan_ListItem) list(fm).getItemAtPosition(rows(fm).indexOf(name));
	}

	static void tapRow(FileMan fm, String name) {
		int p = rows(fm).indexOf(name);
		assertTrue(name + " listed", p >= 0);
		ListView lv = list(fm);
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
		settle(fm);
	}

	static void longPress(FileMan fm, String name) {
		int p = rows(fm).indexOf(name);
		assertTrue(name + " listed", p >= 0);
		ListView lv = list(fm);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(p, null, lv), p, p);
		idle();
	}

	/** Taps the check box of the named rows. */
	static void check(FileMan fm, String... names) {
		ListView lv = list(fm);
		for (String name : names) {
			int p = rows(fm).indexOf(name);
			assertTrue(name + " listed", p >= 0);
			lv.getAdapter().getView(p, null, lv).findViewById(R.id.fileman_check).performClick();
		}
	}

	/** Long-press, Details: the values shown once the folder counts are done. */
	static String[] details(FileMan fm, String name) {
		longPress(fm, name);
		tapDialog(R.id.slot2);
		waitFor(() -> !text(R.id.fileman_lbDetailsContent).contains("..."));
		return text(R.id.fileman_lbDetailsContent).split("\n");
	}

	static void button(FileMan fm, int id) {
		touch(fm.findViewById(id));
	}

	/** Touches a tab button and waits for its folder to be listed. */
	static void tab(FileMan fm, int id) {
		button(fm, id);
		settle(fm);
	}

	/** More, then the menu's slot. */
	static void more(FileMan fm, int slot) {
		button(fm, R.id.fileman_btncm6);
		tapDialog(slotId(slot));
	}

	static int slotId(int slot) {
		return new int[] {R.id.slot0, R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4,
				R.id.slot5, R.id.slot6, R.id.slot7, R.id.slot8}[slot];
	}

	static void type(int id, String text) {
		((TextView) dialog().findViewById(id)).setText(text);
	}

	static String text(Dialog d, int id) {
		View v = d.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	static String text(int id) {
		return text(dialog(), id);
	}
}
