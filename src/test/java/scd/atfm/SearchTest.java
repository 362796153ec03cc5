/*
 * Exercises the search dialog in FileMan and the AtfmLister activity it starts. tree builds a
 * small folder tree whose names contain "cat" at different depths and cases and opens the file
 * manager on it. Tests preset ATFM_searchopts, confirm a search in the dialog, build the lister
 * from the intent the file manager started, and wait for its status line to report the end. The
 * helpers read that status line and the listed matches as sorted full paths.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The search dialog and AtfmLister's live results. */
public class SearchTest extends AppTest {

	File top;

	/**
	 * Cat.txt, bobcat.txt and the folder catalog match "cat" differently by case and position;
	 * dog.txt gives a single match elsewhere.
	 */
	FileMan tree() throws Exception {
		top = new File(tmp.getRoot(), "top");
		write(new File(top, "Cat.txt"), "");
		write(new File(top, "a/bobcat.txt"), "");
		write(new File(top, "a/b/catalog/x"), "");
		write(new File(top, "a/b/dog.txt"), "");
		prefs().edit().putString("ATFM_dir0", dir(top)).commit();
		return launch();
	}

	static TextView bottomLine(AtfmLister lister) {
		ViewGroup root = (ViewGroup) lister.findViewById(R.id.advtlister_mainlayout);
		// The status line is read as the fourth child, index 3, of the lister's main layout.
		return (TextView) root.getChildAt(3);
	}

	static List<String> results(AtfmLister lister) {
		List<String> found = new ArrayList<String>();
		ListView lv = (ListView) lister.findViewById(R.id.atfmlister_list);
		for (int i = 0; i < lv.getCount(); i++) {
			AtfmLister_ListItem it = (AtfmLister_ListItem) lv.getItemAtPosition(i);
			// Folder text and name joined give the full path, such as top + "/Cat.txt"; sorting
			// makes the order of discovery irrelevant.
			found.add(it.getText2() + it.getText());
		}
		java.util.Collections.sort(found);
		return found;
	}

	/** Opens the search dialog, types the text and confirms it; returns the lister started. */
	static Intent search(FileMan fm, String text) {
		more(fm, 4);
		type(R.id.fileman_etsearch, text);
		tapDialog(R.id.button1);
		return shadowOf(fm).getNextStartedActivity();
	}

	@Test
	public void theDialogShowsAndSavesTheOptionsAndStartsTheLister() throws Exception {
		FileMan fm = tree();
		prefs().edit().putString("ATFM_searchopts", "CNA").commit();
		more(fm, 4);
		// With "CNA" stored, both boxes start unchecked and the all-folders button is selected.
		assertFalse(((CheckBox) dialog().findViewById(R.id.fileman_cbsearchmode)).isChecked());
		assertFalse(((CheckBox) dialog().findViewById(R.id.fileman_cbsearchcase)).isChecked());
		assertTrue(((RadioButton) dialog().findViewById(R.id.fileman_rbsearchall)).isChecked());
		((CheckBox) dialog().findViewById(R.id.fileman_cbsearchmode)).setChecked(true);
		((RadioButton) dialog().findViewById(R.id.fileman_rbsearchcurrent)).setChecked(true);
		assertFalse(((RadioButton) dialog().findViewById(R.id.fileman_rbsearchall)).isChecked());
		type(R.id.fileman_etsearch, " cat ");
		tapDialog(R.id.button1);
		// The first letter follows the mode box and the third the scope buttons, so checking mode
		// and picking the current folder turns CNA into SNC.
		assertEquals("SNC", prefs().getString("ATFM_searchopts", ""));
		Intent i = shadowOf(fm).getNextStartedActivity();
		assertEquals(AtfmLister.class.getName(), i.getComponent().getClassName());
		// The request carries the mode and case letters, the current folder and the text trimmed
		// of its spaces.
		assertEquals("search:S:N:" + dir(top) + ":cat", i.getStringExtra("REQUEST"));

		more(fm, 4);
		// Confirming a reopened dialog without typing starts no lister.
		tapDialog(R.id.button1);
		assertNull(shadowOf(fm).getNextStartedActivity());
	}

	@Test
	public void listsMatchesLiveAndReportsTheCount() throws Exception {
		FileMan fm = tree();
		for (int i = 0; i < 20; i++)
			new File(top, "a/e" + i).mkdir();
		prefs().edit().putString("ATFM_searchopts", "CNC").commit();
		// Only create runs at first, so the watcher is attached before start, resume and visible
		// run the search.
		ActivityController<AtfmLister> c = Robolectric.buildActivity(AtfmLister.class, search(fm, "cat"));
		AtfmLister lister = c.create().get();
		assertEquals("Find: cat", ((TextView) lister.findViewById(R.id.atfmlister_title)).getText().toString());
		// what the bottom line says, and how many matches are listed then
		List<String> lines = new ArrayList<String>();
		List<Integer> counts = new ArrayList<Integer>();
		bottomLine(lister).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
			public void onTextChanged(CharSequence s, int a, int b, int d) {}
			public void afterTextChanged(Editable e) {
				// Each status change records the text and how many matches are listed at that
				// moment.
				lines.add(e.toString());
				counts.add(results(lister).size());
			}
		});
		c.start().resume().visible();
		waitFor(() -> lines.contains(" Search finished: 3 found"));
		assertTrue(lines.contains(" Searching: " + top.getPath() + "/a/b"));
		// A count of 2 at some update shows matches appear while the scan is still running, not
		// only at the end.
		assertTrue(counts.contains(2));
		String t = top.getPath();
		// Cat.txt matches despite its capital, and catalog is listed as a folder without its file
		// x.
		assertEquals(List.of(t + "/Cat.txt", t + "/a/b/catalog", t + "/a/bobcat.txt"), results(lister));
	}

	@Test
	public void startsWithAndCaseNarrowTheMatches() throws Exception {
		FileMan fm = tree();
		AtfmLister lister = Robolectric.buildActivity(AtfmLister.class, search(fm, "cat")).setup().get();
		waitFor(() -> bottomLine(lister).getText().toString().startsWith(" Search finished"));
		// With no options preset, only catalog matches: bobcat.txt has "cat" inside its name and
		// Cat.txt differs in case.
		assertEquals(List.of(top.getPath() + "/a/b/catalog"), results(lister));
		assertEquals(1, ((ListView) lister.findViewById(R.id.atfmlister_list)).getChildCount());
	}

	@Test
	public void stopHaltsTheScan() throws Exception {
		FileMan fm = tree();
		prefs().edit().putString("ATFM_searchopts", "SYA").commit();
		AtfmLister lister = Robolectric.buildActivity(AtfmLister.class, search(fm, "no-such-name")).setup().get();
		// Touching btn0 halts the scan, which reports zero matches for a name that does not occur.
		touch(lister.findViewById(R.id.atfmlister_btn0));
		waitFor(() -> bottomLine(lister).getText().toString().startsWith(" Search stopped"));
		assertEquals(" Search stopped: 0 found", bottomLine(lister).getText().toString());
	}

	@Test
	public void tappingAMatchOpensItsFolderAndBackLeavesTheFileManager() throws Exception {
		FileMan fm = tree();
		prefs().edit().putString("ATFM_searchopts", "SNC").commit();
		more(fm, 4);
		type(R.id.fileman_etsearch, "dog");
		tapDialog(R.id.button1);
		// Keeps the intent and request code so the lister's result can be delivered back to the
		// file manager.
		ShadowActivity.IntentForResult started = shadowOf(fm).getNextStartedActivityForResult();
		ActivityController<AtfmLister> first = Robolectric.buildActivity(AtfmLister.class, started.intent).setup();
		AtfmLister lister = first.get();
		waitFor(() -> bottomLine(lister).getText().toString().startsWith(" Search finished"));
		lister.onBackPressed();
		assertTrue(lister.isFinishing());
		first.destroy();
		// After destroy no broadcast receivers remain registered with the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		shadowOf(fm).receiveResult(started.intent, shadowOf(lister).getResultCode(), shadowOf(lister).getResultIntent());
		settle(fm);
		// Back gives a result that leaves the file manager on top, where Cat.txt and a make 2.
		assertEquals(top.getPath() + "  [2]", fm.getTitle().toString());

		AtfmLister again = Robolectric.buildActivity(AtfmLister.class, started.intent).setup().get();
		waitFor(() -> bottomLine(again).getText().toString().startsWith(" Search finished"));
		ListView lv = (ListView) again.findViewById(R.id.atfmlister_list);
		// Tapping the match finishes the lister with RESULT_OK; the file manager then opens the
		// match's folder a/b, where catalog and dog.txt make 2.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		shadowOf(fm).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(again).getResultIntent());
		settle(fm);
		assertEquals(top.getPath() + "/a/b  [2]", fm.getTitle().toString());
	}
}
