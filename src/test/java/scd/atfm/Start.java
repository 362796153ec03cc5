/*
 * Launches FileMan with the package's launcher intent, waits until isLoading is false and prints
 * the title, each file row of the first page and the open dialog. It then asserts that dialog is
 * the licence agreement.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does and prints what the screen shows: on a first start, the
 * licence agreement over the file manager.
 */
public class Start extends AppTest {

	@Test
	public void start() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage("scd.atfm");
		FileMan fm = Robolectric.buildActivity(FileMan.class, launch).setup().get();
		waitFor(() -> !fm.isLoading);
		System.out.println("== " + fm.getTitle());
		// The pager's first child is the list of the first page.
		ListView lv = (ListView) ((ViewGroup) fm.findViewById(R.id.pager)).getChildAt(0);
		for (int i = 0; i < lv.getCount(); i++) {
			Object row = lv.getItemAtPosition(i);
			// Rows that are not FileMan_ListItem are skipped, so only file rows are printed.
			if (row instanceof FileMan_ListItem)
				System.out.println("   " + ((FileMan_ListItem) row).getText1() + "  " + ((FileMan_ListItem) row).getText2());
		}
		Dialog d = dialog();
		System.out.println("== dialog: " + text(d, R.id.title));
		System.out.println(text(d, R.id.message));
		System.out.println("[" + text(d, R.id.button1) + "]  [" + text(d, R.id.button2) + "]");
		assertEquals("License agreement", text(d, R.id.title));
	}
}
