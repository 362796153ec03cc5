/*
 * Checks how the file manager starts and browses. It covers the licence agreement before the first
 * listing and only once, refusing it, opening folders and links, and going back with the scroll
 * position kept. It also covers Back at the root, and moving between the four tabs by button and
 * by swipe, with the last tab and folder restored on the next start. Tests set the starting
 * folders through the ATFM_dir preferences before launch.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starting, browsing and the tabs. */
public class FileManTest extends AppTest {

	@Test
	public void startsBehindTheAgreementAndListsFoldersFirst() throws Exception {
		File top = tmp.newFolder("top");
		new File(top, "b_dir").mkdir();
		write(new File(top, "a.txt"), "hello");
		prefs().edit().putString("ATFM_dir0", dir(top)).commit();

		Intent launch = context().getPackageManager().getLaunchIntentForPackage("scd.atfm");
		FileMan fm = Robolectric.buildActivity(FileMan.class, launch).setup().get();
		// The activity is built directly instead of through launch, so the agreement is still
		// showing and can be tapped here.
		assertEquals("License agreement", text(R.id.title));
		tapDialog(R.id.button1);
		settle(fm);
		assertFalse(dialog().isShowing());
		// The title is the path without its trailing slash plus the count of entries, here b_dir
		// and a.txt, and the folder is listed first.
		assertEquals(top.getPath() + "  [2]", fm.getTitle().toString());
		assertEquals(Arrays.asList("b_dir", "a.txt"), rows(fm));
		assertTrue(row(fm, "b_dir").getText2().startsWith("mode: rwx"));
		// The row text is the mode, then the size; hello is five bytes, so it reads 5 B.
		assertEquals("mode: rw-r--r--    size: 5 B", row(fm, "a.txt").getText2());
		// Only the two rows exist as child views of the list.
		assertEquals(2, list(fm).getChildCount());

		// accepted once: the next start shows no agreement
		FileMan again = Robolectric.buildActivity(FileMan.class, launch).setup().get();
		settle(again);
		assertFalse(dialog().isShowing() && "License agreement".equals(text(R.id.title)));
		assertEquals(top.getPath() + "  [2]", again.getTitle().toString());
	}

	@Test
	public void refusingTheAgreementClosesTheFileManager() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage("scd.atfm");
		FileMan fm = Robolectric.buildActivity(FileMan.class, launch).setup().get();
		// Refusing finishes the activity and stores nothing, so the next start shows the agreement
		// again; cancelling it there finishes too.
		tapDialog(R.id.button2);
		assertTrue(fm.isFinishing());
		settle(fm);
		FileMan again = Robolectric.buildActivity(FileMan.class, launch).setup().get();
		assertEquals("License agreement", text(R.id.title));
		dialog().cancel();
		idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void opensFoldersAndLinksAndGoesBack() throws Exception {
		File top = tmp.newFolder("top");
		File sub = new File(top, "sub");
		write(new File(sub, "inner.txt"), "x");
		// Thirty more folders make the list long enough to scroll, so the kept position at row 20
		// can be checked after Back.
		for (int i = 0; i < 30; i++)
			new File(top, "d" + (100 + i)).mkdir();
		Files.createSymbolicLink(new File(top, "lnk").toPath(), sub.toPath());
		prefs().edit().putString("ATFM_dir0", dir(top)).commit();
		FileMan fm = launch();
		list(fm).setSelection(20);
		idle();

		tapRow(fm, "sub");
		assertEquals(sub.getPath() + "  [1]", fm.getTitle().toString());
		assertEquals(Arrays.asList("inner.txt"), rows(fm));
		fm.onBackPressed();
		settle(fm);
		// The 32 entries are sub, the thirty d folders and the link.
		assertEquals(top.getPath() + "  [32]", fm.getTitle().toString());
		assertEquals(20, list(fm).getFirstVisiblePosition());

		// Tapping the link opens the folder it points to, and the title shows that folder's own
		// path.
		tapRow(fm, "lnk");
		assertEquals(sub.getPath() + "  [1]", fm.getTitle().toString());
	}

	@Test
	public void backAtTheRootOpensSettingsOrCloses() {
		// At / there is no parent to go back to. With ATFM_menuonexit at its default, Back opens
		// settings and finishes; with it off, Back only finishes.
		prefs().edit().putString("ATFM_dir0", "/").commit();
		FileMan fm = launch();
		fm.onBackPressed();
		assertEquals(AtfmSettings.class.getName(),
				shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fm.isFinishing());

		prefs().edit().putBoolean("ATFM_menuonexit", false).commit();
		FileMan off = launch();
		off.onBackPressed();
		assertNull(shadowOf(off).getNextStartedActivity());
		assertTrue(off.isFinishing());
	}

	@Test
	public void tabsSwitchByButtonAndSwipeAndComeBack() throws Exception {
		String[] dirs = new String[4];
		for (int i = 0; i < 4; i++) {
			dirs[i] = dir(new File(tmp.getRoot(), "tab" + i));
			write(new File(dirs[i], "f" + i), "");
			prefs().edit().putString("ATFM_dir" + i, dirs[i]).commit();
		}
		FileMan fm = launch();
		tab(fm, R.id.fileman_btnpg2);
		// The tab title drops the trailing slash of the stored path, and the tab button shows the
		// folder's name.
		assertEquals(dirs[2].substring(0, dirs[2].length() - 1) + "  [1]", fm.getTitle().toString());
		assertEquals(Arrays.asList("f2"), rows(fm));
		assertEquals("tab2", ((android.widget.Button) fm.findViewById(R.id.fileman_btnpg2)).getText().toString());

		// A swipe to the left moves from tab 2 to tab 3.
		swipeLeft(fm);
		assertEquals(3, ((CustomViewPager) fm.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Arrays.asList("f3"), rows(fm));

		// tab 3 opens a sub-folder; the next start comes back to tab 3 and that folder
		new File(dirs[3], "deeper").mkdir();
		fm.finish();
		FileMan next = launch();
		// Opening deeper in the restarted activity records tab 3 and that folder, which the third
		// start opens again.
		tapRow(next, "deeper");
		FileMan third = launch();
		assertEquals(3, ((CustomViewPager) third.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(dirs[3] + "deeper  [0]", third.getTitle().toString());
		tab(third, R.id.fileman_btnpg0);
		assertEquals(Arrays.asList("f0"), rows(third));
	}

	/** A finger drags the pager to the left and the pager settles on the next tab. */
	static void swipeLeft(FileMan fm) {
		CustomViewPager pager = (CustomViewPager) fm.findViewById(R.id.pager);
		long t = android.os.SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		// The finger starts at x 300 and moves 25 pixels every 10 ms, ending at 50: a drag of 250
		// pixels to the left.
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 300 - i * 25, y, 0));
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, 50, y, 0));
		// The pager scrolls to its page in steps, so the looper and computeScroll are run many
		// times to let the scroll finish.
		for (int i = 0; i < 100; i++) {
			idle();
			pager.computeScroll();
		}
		settle(fm);
	}
}
