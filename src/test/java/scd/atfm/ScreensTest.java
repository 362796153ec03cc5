/*
 * Checks the settings screen, the plain-text editor and the preference export, each as an activity
 * built with Robolectric and inspected through its views, shadows, result code and the shared
 * preferences from AppTest. Settings tests click boxes and entries, then read back saved keys, the
 * next started activity and whether the screen finishes. Editor tests open PlainText by a "PATH"
 * extra or by a file URI. They use the helpers below to read and set the text box and to find out
 * whether saving is enabled.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** AtfmSettings, PlainText and ExportPrefs. */
public class ScreensTest extends AppTest {

	@Test
	public void settingsShowAndSaveTheOptions() {
		// Full screen is preset off; the menu-on-exit box is expected checked without any preset.
		prefs().edit().putBoolean("ATFM_fullscreen", false).commit();
		AtfmSettings s = Robolectric.buildActivity(AtfmSettings.class).setup().get();
		CheckBox full = (CheckBox) s.findViewById(R.id.atfmsettings_cbfull);
		CheckBox menu = (CheckBox) s.findViewById(R.id.atfmsettings_cbmenu);
		CheckBox root = (CheckBox) s.findViewById(R.id.atfmsettings_cbroot);
		assertFalse(full.isChecked());
		assertTrue(menu.isChecked());
		assertEquals(Mtd.ROOT, root.isChecked());
		// A positive height shows the scroll view has been laid out.
		assertTrue(s.findViewById(R.id.atfmsettings_scrollview).getHeight() > 0);

		menu.performClick();
		assertFalse(prefs().getBoolean("ATFM_menuonexit", true));

		root.setChecked(false);
		// The box is cleared and then clicked; the screen sets it back to Mtd.ROOT, saves that
		// value, and without root shows a toast.
		root.performClick();
		idle();
		assertEquals(Mtd.ROOT, root.isChecked());
		assertEquals(Mtd.ROOT, prefs().getBoolean("ATFM_root", !Mtd.ROOT));
		if (!Mtd.ROOT)
			assertEquals("This option requires Root privileges", ShadowToast.getTextOfLatestToast());

		full.performClick();
		assertTrue(prefs().getBoolean("ATFM_fullscreen", false));
		// Changing full screen restarts the settings screen: it starts a new AtfmSettings and
		// finishes this one with RESULT_OK.
		assertEquals(AtfmSettings.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
	}

	@Test
	public void theSkinStepsAndTheFourthChangeShowsTheNotice() {
		AtfmSettings s = Robolectric.buildActivity(AtfmSettings.class).setup().get();
		TextView skin = (TextView) s.findViewById(R.id.atfmsettings_tvskin);
		assertEquals("Quicksilver", skin.getText().toString());
		String[] names = {"Brushed", "Blacktile", "ICS look", "Quicksilver"};
		int[] saved = {7, 8, 9, 0};
		for (int i = 0; i < 4; i++) {
			// Only the fourth pass calls dialog(), confirming that no notice is open before the
			// fourth change.
			assertNull(i < 3 ? null : dialog());
			skin.performClick();
			idle();
			assertEquals(names[i], skin.getText().toString());
			// The saved values step 7, 8, 9 and then wrap to 0 for Quicksilver.
			assertEquals(saved[i], prefs().getInt("ATFM_background", -1));
		}
		assertEquals("Change Skin", text(R.id.title));
		assertEquals(s.getString(R.string.msg_en_pro_skn), text(R.id.message));
		prefs().edit().putInt("ATFM_background", 3).commit();
		AtfmSettings again = Robolectric.buildActivity(AtfmSettings.class).setup().get();
		again.findViewById(R.id.atfmsettings_ivskin).performClick();
		// Starting from 3, which is not among the four values, a click on the skin image saves 7.
		assertEquals(7, prefs().getInt("ATFM_background", -1));
	}

	@Test
	public void backEntryOpensTheFileManagerAndExitOrBackClose() {
		AtfmSettings s = Robolectric.buildActivity(AtfmSettings.class).setup().get();
		// The back entry opens the file manager and finishes this screen; the exit icon and Back
		// both finish with RESULT_OK.
		s.findViewById(R.id.atfmsettings_tvback).performClick();
		assertEquals(FileMan.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
		AtfmSettings e = Robolectric.buildActivity(AtfmSettings.class).setup().get();
		e.findViewById(R.id.atfmsettings_ivexit).performClick();
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		AtfmSettings b = Robolectric.buildActivity(AtfmSettings.class).setup().get();
		b.onBackPressed();
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
	}

	static PlainText open(Intent i) {
		// setup runs create, start and resume, so the file is loaded by the time this returns.
		return Robolectric.buildActivity(PlainText.class, i).setup().get();
	}

	static Intent byPath(File f) {
		return new Intent(context(), PlainText.class).putExtra("PATH", f.getPath());
	}

	static String box(PlainText p) {
		return ((EditText) p.findViewById(R.id.box)).getText().toString();
	}

	static void setBox(PlainText p, String text) {
		((EditText) p.findViewById(R.id.box)).setText(text);
	}

	/**
	 * A fresh menu is filled by the editor itself; true only when items 3 and 4 are both enabled,
	 * which the tests read as "the file loaded and can be written".
	 */
	static boolean canSave(PlainText p) {
		Menu m = new RoboMenu(p);
		p.onCreateOptionsMenu(m);
		return m.getItem(3).isEnabled() && m.getItem(4).isEnabled();
	}

	@Test
	public void editorOpensByPathOrUriEditsAndSaves() throws Exception {
		File f = write(tmp.newFile("note.txt"), "first line");
		// The ACTION_VIEW intent with a file URI and text/plain loads the file just as the PATH
		// extra does.
		PlainText byUri = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain"));
		assertEquals("first line", box(byUri));
		assertTrue(canSave(byUri));

		PlainText p = open(byPath(f));
		assertEquals("first line", box(p));
		EditText box = (EditText) p.findViewById(R.id.box);
		// Menu0 toggles horizontal scrolling on and off.
		shadowOf(p).clickMenuItem(PlainText.Menu0);
		assertTrue(box.getHorizontallyScrolling());
		shadowOf(p).clickMenuItem(PlainText.Menu0);
		assertFalse(box.getHorizontallyScrolling());
		float size = box.getTextSize();
		shadowOf(p).clickMenuItem(PlainText.Menu1);
		assertTrue(box.getTextSize() > size);
		// Menu1 enlarges the text once; two steps of Menu2 then end smaller than the starting
		// size.
		shadowOf(p).clickMenuItem(PlainText.Menu2);
		shadowOf(p).clickMenuItem(PlainText.Menu2);
		assertTrue(box.getTextSize() < size);

		setBox(p, "one");
		// Menu4 writes the box to the file and keeps the editor open, so a second save overwrites
		// the first.
		shadowOf(p).clickMenuItem(PlainText.Menu4);
		assertEquals("one", read(f));
		setBox(p, "two");
		shadowOf(p).clickMenuItem(PlainText.Menu4);
		assertEquals("two", read(f));
		// Menu5 leaves with RESULT_OK after a save, and with RESULT_CANCELED when nothing was
		// saved.
		shadowOf(p).clickMenuItem(PlainText.Menu5);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		PlainText unsaved = open(byPath(f));
		shadowOf(unsaved).clickMenuItem(PlainText.Menu5);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unsaved).getResultCode());

		PlainText saveExit = open(byPath(f));
		setBox(saveExit, "three");
		// Menu3 saves and finishes in one step.
		shadowOf(saveExit).clickMenuItem(PlainText.Menu3);
		assertEquals("three", read(f));
		assertTrue(saveExit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(saveExit).getResultCode());
	}

	@Test
	public void tooLargeBinaryAndMissingFilesCannotBeSaved() throws Exception {
		File big = tmp.newFile("big.txt");
		// A file of 1,000,000 zero bytes is refused with the pt_err_size toast and an empty box.
		Files.write(big.toPath(), new byte[1000000]);
		PlainText p = open(byPath(big));
		assertEquals("", box(p));
		assertEquals(p.getString(R.string.pt_err_size), ShadowToast.getTextOfLatestToast());
		assertFalse(canSave(p));

		File bin = tmp.newFile("data.bin");
		// Letters around the control bytes 1 to 6 make the file load as binary, which cannot be
		// saved.
		Files.write(bin.toPath(), new byte[] {'a', 1, 2, 3, 4, 5, 6, 'b'});
		assertFalse(canSave(open(byPath(bin))));

		// A missing file gives an empty box and no saving.
		PlainText missing = open(byPath(new File(tmp.getRoot(), "none.txt")));
		assertEquals("", box(missing));
		assertFalse(canSave(missing));
	}

	@Test
	public void exportCopiesThePreferencesForItsCaller() throws Exception {
		File out = new File(Environment.getExternalStorageDirectory(), "ATFM_preferences.xml");
		// Run before the test stores ATFM_background, this export finishes at once with result
		// code 0.
		ActivityController<ExportPrefs> none = Robolectric.buildActivity(ExportPrefs.class).setup();
		assertTrue(none.get().isFinishing());
		assertEquals(0, shadowOf(none.get()).getResultCode());

		prefs().edit().putInt("ATFM_background", 8).commit();
		ExportPrefs e = Robolectric.buildActivity(ExportPrefs.class).setup().get();
		assertEquals(-1, shadowOf(e).getResultCode());
		// After the value is stored, the export returns -1 (RESULT_OK) and the XML on external
		// storage holds the entry.
		assertTrue(read(out).contains("\"ATFM_background\" value=\"8\""));
	}
}
