/*
 * Drives zipping, unzipping and browsing of archives through the long-press menu and the command
 * bar, then checks the disk and the list rows. Slot3 of the menu zips a file or folder beside
 * itself, or unzips a .zip or .apk into a folder beside it. Tapping a .zip, or slot4 on an .apk,
 * lists its entries like folders; there the editing buttons do nothing, but checked entries can be
 * copied out to the other tab. Each test builds its archives in the folder src that twoTabs puts
 * on tab 0.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Zip, unzip, browse and copy out of .zip and .apk files. */
public class ArchiveTest extends AppTest {

	/** An archive with folder entries, as zip -r writes it. */
	File archive(String name, String... more) throws Exception {
		// The archive lands in src, the folder twoTabs later opens on tab 0; dir makes that folder
		// first so the stream can be opened.
		File f = new File(dir(new File(tmp.getRoot(), "src")) + name);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		// Folder entries end with a slash and carry no data. Each file entry holds "content of "
		// plus its own name, so a file's text tells which entry it came from. Extra names from
		// more follow the defaults.
		List<String> all = new ArrayList<String>(Arrays.asList("dir/", "dir/in.txt", "dir/sub/", "dir/sub/deep.txt", "top.txt"));
		all.addAll(Arrays.asList(more));
		for (String e : all) {
			z.putNextEntry(new ZipEntry(e));
			if (!e.endsWith("/"))
				z.write(("content of " + e).getBytes());
		}
		z.close();
		return f;
	}

	/**
	 * The names are sorted so the comparison does not depend on the order in which the app wrote
	 * the entries.
	 */
	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile z = new ZipFile(zip);
		for (ZipEntry e : Collections.list(z.entries()))
			names.add(e.getName());
		z.close();
		Collections.sort(names);
		return names;
	}

	@Test
	public void zipsAFolderOrAFileButNotOverAnExistingZip() throws Exception {
		write(new File(tmp.getRoot(), "src/d/e/y.txt"), "y");
		write(new File(tmp.getRoot(), "src/d/z.txt"), "z");
		write(new File(tmp.getRoot(), "src/a.txt"), "a");
		FileMan fm = twoTabs();
		longPress(fm, "d");
		tapDialog(R.id.slot3);
		settle(fm);
		// Zipping folder d gives only file entries, with paths that start at d and no entries for
		// the folders themselves; the file a.txt becomes a.txt.zip beside it.
		assertEquals(Arrays.asList("d/e/y.txt", "d/z.txt"), entries(new File(src, "d.zip")));
		longPress(fm, "a.txt");
		tapDialog(R.id.slot3);
		settle(fm);
		assertEquals(Arrays.asList("a.txt"), entries(new File(src, "a.txt.zip")));
		assertTrue(rows(fm).containsAll(Arrays.asList("d.zip", "a.txt.zip")));

		// A second zip of d would land on the d.zip made above, so the job is refused with a
		// dialog.
		longPress(fm, "d");
		tapDialog(R.id.slot3);
		settle(fm);
		assertEquals("Zip canceled", text(R.id.title));
		assertTrue(text(R.id.message).startsWith("File or folder already exists"));
	}

	@Test
	public void unzipsAZipAndExtractsAnApkButNotOverAnExistingFolder() throws Exception {
		archive("arc.zip");
		archive("app.apk");
		FileMan fm = twoTabs();
		longPress(fm, "arc.zip");
		tapDialog(R.id.slot3);
		settle(fm);
		// arc.zip unpacks into a folder named arc, without the extension, and keeps the inner
		// tree.
		assertEquals("content of dir/sub/deep.txt", read(new File(src, "arc/dir/sub/deep.txt")));
		assertEquals("content of top.txt", read(new File(src, "arc/top.txt")));
		longPress(fm, "app.apk");
		tapDialog(R.id.slot3);
		settle(fm);
		assertEquals("content of dir/in.txt", read(new File(src, "app/dir/in.txt")));

		// The folder arc now exists, so a second unzip is refused.
		longPress(fm, "arc.zip");
		tapDialog(R.id.slot3);
		settle(fm);
		assertEquals("Unzip canceled", text(R.id.title));
		assertTrue(text(R.id.message).startsWith("File or folder already exists"));
	}

	@Test
	public void browsesIntoAZipAndAnApkWhereEditingDoesNothing() throws Exception {
		archive("arc.zip");
		archive("app.apk");
		FileMan fm = twoTabs();
		tapRow(fm, "arc.zip");
		// The title is the archive's path plus the count of entries at its top level, here dir and
		// top.txt.
		assertEquals(src.getPath() + "/arc.zip  [2]", fm.getTitle().toString());
		assertEquals(Arrays.asList("dir", "top.txt"), rows(fm));
		// Inside the archive, folders come before files, as they do on disk.
		tapRow(fm, "dir");
		assertEquals(Arrays.asList("sub", "in.txt"), rows(fm));
		tapRow(fm, "sub");
		assertEquals(Arrays.asList("deep.txt"), rows(fm));

		// With an entry checked, cut, paste, delete and new folder show no dialog and start no
		// job, and the cut button shows no count.
		check(fm, "deep.txt");
		for (int id : new int[] {R.id.fileman_btncm2, R.id.fileman_btncm3, R.id.fileman_btncm4, R.id.fileman_btncm5}) {
			button(fm, id);
			assertFalse(dialog().isShowing());
			assertFalse(Mtd.BUSY);
		}
		assertEquals("", ((android.widget.TextView) fm.findViewById(R.id.fileman_btncm2)).getText().toString());

		// Three presses of Back climb from sub to dir, then to the archive root, then out to the
		// folder src.
		fm.onBackPressed();
		settle(fm);
		fm.onBackPressed();
		settle(fm);
		fm.onBackPressed();
		settle(fm);
		assertEquals(src.getPath() + "  [2]", fm.getTitle().toString());

		// On an .apk, slot4 opens it for browsing, as tapping a .zip does.
		longPress(fm, "app.apk");
		tapDialog(R.id.slot4);
		settle(fm);
		assertEquals(src.getPath() + "/app.apk  [2]", fm.getTitle().toString());
		tapRow(fm, "dir");
		assertEquals(Arrays.asList("sub", "in.txt"), rows(fm));
	}

	@Test
	public void copiesEntriesOutOfAZipIntoAFolderButNotTheirNamesakes() throws Exception {
		// The extra entry dir-old.txt starts with the name of the checked folder dir but lies
		// outside it, so copying dir must not take it along.
		archive("arc.zip", "dir-old.txt");
		FileMan fm = twoTabs();
		tapRow(fm, "arc.zip");
		check(fm, "dir", "top.txt");
		// Copy keeps the checked entries; switching to tab 1 and pasting extracts them into dst.
		button(fm, R.id.fileman_btncm1);
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		settle(fm);
		assertEquals("content of top.txt", read(new File(dst, "top.txt")));
		assertEquals("content of dir/sub/deep.txt", read(new File(dst, "dir/sub/deep.txt")));
		assertFalse(new File(dst, "dir-old.txt").exists());
		// Tab 1 now lists dst, with the folder before the file.
		assertEquals(Arrays.asList("dir", "top.txt"), rows(fm));
	}
}
