package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FileManTest extends AppTest {

	@Test
	public void startsBehindTheAgreementAndListsTheSavedFolder() throws Exception {
		File top = tmp.newFolder("top");
		new File(top, "b_dir").mkdir();
		Files.write(new File(top, "a.txt").toPath(), "hello".getBytes());
		prefs().edit().putString("ATFM_dir0", top.getPath() + "/").commit();

		Intent launch = context().getPackageManager().getLaunchIntentForPackage("scd.atfm");
		ActivityController<FileMan> c = Robolectric.buildActivity(FileMan.class, launch).setup();
		FileMan fm = c.get();
		tapDialog(R.id.button1);
		waitFor(() -> !Mtd.BUSY && !fm.isLoading);
		System.out.println(fm.getTitle());
		ListView lv = (ListView) ((android.view.ViewGroup) fm.findViewById(R.id.pager)).getChildAt(0);
		for (int i = 0; i < lv.getCount(); i++) {
			FileMan_ListItem it = (FileMan_ListItem) lv.getItemAtPosition(i);
			System.out.println(it.getText1() + " | " + it.getText2());
		}
	}
}
