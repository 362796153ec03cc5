/*
 * Covers the jobs the file manager runs on files and the screens it opens: viewing, checking,
 * copy, move, delete, new folder, rename, permissions, details, new text file, storage info,
 * starting folders, the guide, send, the upgrade page, thumbnails and the settings button. Each
 * test writes files under the temporary folder and launches with two tabs. It then taps buttons
 * and dialogs as a user does and waits with settle for the job to end. Last, it checks both the
 * disk and the rows shown.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/** The file jobs of the command bar, the item menu and the More menu. */
public class FileJobsTest extends AppTest {

	@Test
	public void tappingAFileViewsItWithTheAppForItsType() throws Exception {
		// The files are written after launch, so showFiles lists src again to pick them up.
		FileMan fm = twoTabs();
		write(new File(src, "notes.txt"), "n");
		write(new File(src, "blob.bin"), "b");
		fm.showFiles(dir(src));
		settle(fm);
		tapRow(fm, "notes.txt");
		// A .txt file starts ACTION_VIEW with type text/plain, which the app's own PlainText
		// activity resolves; a .bin file starts nothing.
		Intent view = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(PlainText.class.getName(),
				context().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		tapRow(fm, "blob.bin");
		assertNull(shadowOf(fm).getNextStartedActivity());
	}

	@Test
	public void checksRowsSelectsAllAndUnselects() throws Exception {
		write(new File(tmp.getRoot(), "src/a"), "");
		write(new File(tmp.getRoot(), "src/b"), "");
		FileMan fm = twoTabs();
		check(fm, "a");
		// check taps only the named row's box, so only that item is marked.
		assertTrue(row(fm, "a").getCheck());
		assertFalse(row(fm, "b").getCheck());
		// More, slot 0, checks every row; slot 1 clears them all.
		more(fm, 0);
		assertTrue(row(fm, "a").getCheck() && row(fm, "b").getCheck());
		more(fm, 1);
		assertFalse(row(fm, "a").getCheck() || row(fm, "b").getCheck());
	}

	@Test
	public void copiesAndPastesFilesAndFolderTreesWithTheirOwners() throws Exception {
		write(new File(tmp.getRoot(), "src/a.txt"), "new");
		write(new File(tmp.getRoot(), "src/d/x/y.txt"), "deep");
		new File(tmp.getRoot(), "src/d/x/w").mkdir();
		FileMan fm = twoTabs();
		// Copy keeps the two checked items and shows their count on its button; pasting on tab 1
		// writes them into dst.
		check(fm, "a.txt", "d");
		button(fm, R.id.fileman_btncm1);
		assertEquals("2", ((TextView) fm.findViewById(R.id.fileman_btncm1)).getText().toString());
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		settle(fm);
		assertEquals("deep", read(new File(dst, "d/x/y.txt")));
		assertEquals("new", read(new File(dst, "a.txt")));
		// Folders are listed before files, and the source stays where it was.
		assertEquals(Arrays.asList("d", "a.txt"), rows(fm));
		assertTrue(new File(src, "d/x/y.txt").exists());
		// Each copied folder, including the empty w, must get the same owner and group ids as its
		// source.
		for (String sub : new String[] {"d/x", "d/x/w"})
			for (String id : new String[] {"unix:uid", "unix:gid"})
				assertEquals(sub + " " + id, Files.getAttribute(new File(src, sub).toPath(), id),
						Files.getAttribute(new File(dst, sub).toPath(), id));
	}

	@Test
	public void pasteRefusesItsOwnFolderAndExistingFoldersAndAsksBeforeOverwriting() throws Exception {
		write(new File(tmp.getRoot(), "src/a.txt"), "new");
		new File(tmp.getRoot(), "src/d").mkdirs();
		write(new File(tmp.getRoot(), "dst/a.txt"), "old");
		new File(tmp.getRoot(), "dst/d").mkdirs();
		FileMan fm = twoTabs();

		// Pasting on the same tab would copy a.txt into its own folder, so the job is refused with
		// the fm_src_dest message.
		check(fm, "a.txt");
		button(fm, R.id.fileman_btncm1);
		button(fm, R.id.fileman_btncm3);
		assertEquals("Copy canceled", text(R.id.title));
		assertTrue(text(R.id.message).startsWith(fm.getString(R.string.fm_src_dest)));

		// a.txt already exists in dst, so a warning asks first: button2 keeps the old text and
		// button1 overwrites it.
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		assertEquals(fm.getString(R.string.str_warning), text(R.id.title));
		tapDialog(R.id.button2);
		assertEquals("old", read(new File(dst, "a.txt")));
		button(fm, R.id.fileman_btncm3);
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals("new", read(new File(dst, "a.txt")));

		// A folder of the same name in dst makes paste refuse outright, with no overwrite
		// question.
		tab(fm, R.id.fileman_btnpg0);
		check(fm, "d");
		button(fm, R.id.fileman_btncm1);
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		assertEquals("Copy canceled", text(R.id.title));
		assertTrue(text(R.id.message).startsWith(fm.getString(R.string.fm_dir_exst)));
	}

	@Test
	public void movesAfterConfirmOnly() throws Exception {
		write(new File(tmp.getRoot(), "src/a.txt"), "a");
		write(new File(tmp.getRoot(), "src/d/y.txt"), "y");
		FileMan fm = twoTabs();
		check(fm, "a.txt", "d");
		// Cut marks the items to move and shows their count on the cut button; paste then asks
		// through the move dialog.
		button(fm, R.id.fileman_btncm2);
		assertEquals("2", ((TextView) fm.findViewById(R.id.fileman_btncm2)).getText().toString());
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		assertEquals(fm.getString(R.string.fm_dlg_move), text(R.id.title));
		// Declining leaves the files in src. Confirming moves them, so src loses them and dst
		// lists the folder, then the file.
		tapDialog(R.id.button2);
		assertTrue(new File(src, "a.txt").exists());
		button(fm, R.id.fileman_btncm3);
		tapDialog(R.id.button1);
		settle(fm);
		assertFalse(new File(src, "a.txt").exists() || new File(src, "d").exists());
		assertEquals("y", read(new File(dst, "d/y.txt")));
		assertEquals(Arrays.asList("d", "a.txt"), rows(fm));
	}

	@Test
	public void deletesCheckedItemsAfterConfirmOnly() throws Exception {
		write(new File(tmp.getRoot(), "src/a.txt"), "a");
		write(new File(tmp.getRoot(), "src/d/e/y.txt"), "y");
		write(new File(tmp.getRoot(), "src/keep"), "k");
		FileMan fm = twoTabs();
		check(fm, "a.txt", "d");
		// The question lists folders first, marked [DIR], then files marked [File], one per line.
		button(fm, R.id.fileman_btncm4);
		assertEquals("[DIR]  d\n[File]  a.txt", text(R.id.message));
		tapDialog(R.id.button2);
		assertTrue(new File(src, "a.txt").exists());
		button(fm, R.id.fileman_btncm4);
		// Only button1 deletes, and it takes the whole tree under d; the unchecked keep stays.
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals(Arrays.asList("keep"), Arrays.asList(src.list()));
		assertEquals(Arrays.asList("keep"), rows(fm));
	}

	@Test
	public void makesANewFolderButNotWithoutAName() throws Exception {
		FileMan fm = twoTabs();
		// With the name box left empty, OK makes nothing and starts no job.
		button(fm, R.id.fileman_btncm5);
		tapDialog(R.id.button1);
		assertEquals(0, src.list().length);
		assertFalse(Mtd.BUSY);
		button(fm, R.id.fileman_btncm5);
		type(R.id.textbox, "made");
		tapDialog(R.id.button1);
		settle(fm);
		assertTrue(new File(src, "made").isDirectory());
		assertEquals(Arrays.asList("made"), rows(fm));
	}

	@Test
	public void renamesButNotOntoAnExistingName() throws Exception {
		write(new File(tmp.getRoot(), "src/a.txt"), "a");
		write(new File(tmp.getRoot(), "src/b.txt"), "b");
		FileMan fm = twoTabs();
		longPress(fm, "a.txt");
		// slot0 is rename, and its box starts with the current name.
		tapDialog(R.id.slot0);
		assertEquals("a.txt", text(R.id.textbox));
		// A name already used in the folder cancels the rename and leaves a.txt as it was.
		type(R.id.textbox, "b.txt");
		tapDialog(R.id.button1);
		assertEquals("Action canceled", text(R.id.title));
		assertEquals("a", read(new File(src, "a.txt")));
		longPress(fm, "a.txt");
		tapDialog(R.id.slot0);
		type(R.id.textbox, "c.txt");
		tapDialog(R.id.button1);
		settle(fm);
		// The renamed file keeps its content, and the list is sorted by name again.
		assertEquals("a", read(new File(src, "c.txt")));
		assertEquals(Arrays.asList("b.txt", "c.txt"), rows(fm));
	}

	@Test
	public void permissionsShowTheModeAndChangeIt() throws Exception {
		File f = write(new File(tmp.getRoot(), "src/a.txt"), "a");
		// rw-r----- must show as owner read, owner write and group read, in the order of the ids
		// below.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		FileMan fm = twoTabs();
		longPress(fm, "a.txt");
		tapDialog(R.id.slot1);
		boolean[] shown = new boolean[9];
		int[] ids = {R.id.fileman_cbOwnerR, R.id.fileman_cbOwnerW, R.id.fileman_cbOwnerX,
				R.id.fileman_cbGroupR, R.id.fileman_cbGroupW, R.id.fileman_cbGroupX,
				R.id.fileman_cbOthersR, R.id.fileman_cbOthersW, R.id.fileman_cbOthersX};
		for (int i = 0; i < 9; i++)
			shown[i] = ((CheckBox) dialog().findViewById(ids[i])).isChecked();
		assertTrue(Arrays.equals(new boolean[] {true, true, false, true, false, false, false, false, false}, shown));
		// The owner box shows the file's owner, which for a file made by the test is the user
		// running it.
		assertEquals(System.getProperty("user.name"), text(R.id.fileman_etSetOwner));
		((CheckBox) dialog().findViewById(R.id.fileman_cbOwnerX)).setChecked(true);
		((CheckBox) dialog().findViewById(R.id.fileman_cbOthersR)).setChecked(true);
		// Adding owner execute and others read and then confirming gives rwxr--r--. The row text
		// shows this mode with the one-byte size.
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertEquals("mode: rwxr--r--    size: 1 B", row(fm, "a.txt").getText2());
	}

	@Test
	public void detailsOfAFileALinkAndAFolder() throws Exception {
		write(new File(tmp.getRoot(), "src/a.txt"), "12345");
		write(new File(tmp.getRoot(), "src/d/e/y.txt"), "yy");
		write(new File(tmp.getRoot(), "src/d/z.txt"), "zzz");
		FileMan fm = twoTabs();
		Files.createSymbolicLink(new File(src, "lnk").toPath(), new File(src, "a.txt").toPath());
		// The link is made after launch, so the folder is listed again to show it.
		fm.showFiles(dir(src));
		settle(fm);
		// details waits until no value still reads ..., which a folder shows while its counts are
		// worked out.
		String[] v = details(fm, "a.txt");
		assertEquals("Type\nMode\nUid\nGid\nTime\nSize", text(R.id.fileman_lbDetailsTitles));
		assertEquals("regular file", v[0]);
		assertEquals("rw-r--r--", v[1]);
		// A regular file's size is given in bytes: a.txt holds 12345, which is five bytes.
		assertEquals("5 bytes", v[5]);
		tapDialog(R.id.button1);

		v = details(fm, "lnk");
		assertEquals("symlink", v[0]);
		// For a symlink the last value is the path of its target.
		assertEquals(new File(src, "a.txt").getPath(), v[5]);
		tapDialog(R.id.button1);

		// For a folder three more values follow: 1 (e), 2 (y.txt and z.txt, counted through the
		// sub-folder) and 5 B, the 2 bytes of yy plus the 3 of zzz.
		v = details(fm, "d");
		assertEquals("folder", v[0]);
		assertEquals(Arrays.asList("1", "2", "5 B"), Arrays.asList(v[5], v[6], v[7]));
	}

	@Test
	public void newTextFileIsMadeAndOpenedButNotWithoutAName() throws Exception {
		FileMan fm = twoTabs();
		// More, slot 3, makes a new text file; with an empty name it makes nothing.
		more(fm, 3);
		tapDialog(R.id.button1);
		assertEquals(0, src.list().length);
		more(fm, 3);
		type(R.id.textbox, "memo.txt");
		tapDialog(R.id.button1);
		settle(fm);
		// The file is made empty, and PlainText is started with its full path in the PATH extra.
		assertEquals(0, new File(src, "memo.txt").length());
		assertTrue(new File(src, "memo.txt").isFile());
		Intent edit = shadowOf(fm).getNextStartedActivity();
		assertEquals(PlainText.class.getName(), edit.getComponent().getClassName());
		assertEquals(dir(src) + "memo.txt", edit.getStringExtra("PATH"));
		assertEquals(Arrays.asList("memo.txt"), rows(fm));
	}

	@Test
	public void storageInfoShowsTotalAndFreeOfBothStorages() throws Exception {
		// With 4096-byte blocks, 512000 blocks come to 2000 MB and 128000 to 500 MB. The free
		// space shown follows the available count, so external storage shows 192000 blocks, 750
		// MB, not its 64000 free ones. The used shares are therefore 75 and 25.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 512000, 128000, 128000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 64000, 192000);
		FileMan fm = twoTabs();
		more(fm, 5);
		assertEquals(fm.getString(R.string.fm_dlg_sinf), text(R.id.title));
		assertEquals("2000 MB", text(R.id.fileman_astotal));
		assertEquals("500 MB", text(R.id.fileman_asfree));
		assertEquals("1000 MB", text(R.id.fileman_sdtotal));
		assertEquals("750 MB", text(R.id.fileman_sdfree));
		assertEquals(75, usedShare(R.id.fileman_aspie));
		assertEquals(25, usedShare(R.id.fileman_sdpie));
	}

	/** The share the pie draws as used. */
	static int usedShare(int pie) throws Exception {
		// The share is kept in a private field, so it is read by reflection.
		java.lang.reflect.Field f = PieView.class.getDeclaredField("mPercentage");
		f.setAccessible(true);
		return f.getInt(dialog().findViewById(pie));
	}

	@Test
	public void startingFoldersAreTypedAndOpenNextTime() throws Exception {
		FileMan fm = twoTabs();
		more(fm, 6);
		((RadioButton) dialog().findViewById(R.id.fileman_rbUserFolders)).setChecked(true);
		// The first box gets dst with backslashes and surrounding spaces, yet tab 0 opens dst on
		// the next start. The folder in the second box does not exist, so tab 1 shows / on its
		// button.
		type(R.id.fileman_etUserFolder0, " " + dst.getPath().replace('/', '\\') + " ");
		type(R.id.fileman_etUserFolder1, "/no/such/folder");
		tapDialog(R.id.button1);
		FileMan next = launch();
		tab(next, R.id.fileman_btnpg0);
		assertEquals(dst.getPath() + "  [0]", next.getTitle().toString());
		assertEquals("/", ((TextView) next.findViewById(R.id.fileman_btnpg1)).getText().toString());

		more(next, 6);
		((RadioButton) dialog().findViewById(R.id.fileman_rbLastFolders)).setChecked(true);
		// With last folders chosen, the next start lists dst on tab 1.
		tapDialog(R.id.button1);
		FileMan last = launch();
		tab(last, R.id.fileman_btnpg1);
		assertEquals(dst.getPath() + "  [0]", last.getTitle().toString());
	}

	@Test
	public void infoAndGuideOpensTheGuideOfTheFileManager() throws Exception {
		FileMan fm = twoTabs();
		// More, slot 7, starts the guide. The started intent is run as a real activity to check
		// its texts and its icon, and that its scroll view was laid out.
		more(fm, 7);
		Intent i = shadowOf(fm).getNextStartedActivity();
		AtfmGuide guide = Robolectric.buildActivity(AtfmGuide.class, i).setup().get();
		assertEquals("AT File Manager", ((TextView) guide.findViewById(R.id.atfmguide_title)).getText().toString());
		assertEquals(guide.getString(R.string.guide_en_fm_00), ((TextView) guide.findViewById(R.id.atfmguide_content1)).getText().toString());
		assertEquals(guide.getString(R.string.guide_en_fm_01), ((TextView) guide.findViewById(R.id.atfmguide_content2)).getText().toString());
		assertEquals(guide.getString(R.string.guide_en_fm_02), ((TextView) guide.findViewById(R.id.atfmguide_content3)).getText().toString());
		assertEquals(R.drawable.icon_folder, shadowOf(((ImageView) guide.findViewById(R.id.atfmguide_icon)).getDrawable()).getCreatedFromResId());
		assertTrue(guide.findViewById(R.id.atfmguide_scrollview).getHeight() > 0);
	}

	@Test
	public void sendOffersTheFileToOtherApps() throws Exception {
		File f = write(new File(tmp.getRoot(), "src/pic.png"), "p");
		FileMan fm = twoTabs();
		longPress(fm, "pic.png");
		tapDialog(R.id.slot5);
		Intent chooser = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theOptionsMenuOpensTheUpgradePageOnEveryScreen() throws Exception {
		FileMan fm = twoTabs();
		// Each screen gets the extras it needs to start: the guide a ToolID, the lister a search
		// REQUEST in dst.
		Intent guide = new Intent(context(), AtfmGuide.class).putExtra("ToolID", "File Manager");
		Intent lister = new Intent(context(), AtfmLister.class).putExtra("REQUEST", "search:S:Y:" + dir(dst) + ":x");
		android.app.Activity[] screens = {fm,
				Robolectric.buildActivity(AtfmSettings.class).setup().get(),
				Robolectric.buildActivity(AtfmGuide.class, guide).setup().get(),
				Robolectric.buildActivity(AtfmLister.class, lister).setup().get()};
		for (android.app.Activity a : screens) {
			// MenuO0 is the same item on all four screens, and each opens a market page starting
			// with scd.at.
			assertTrue(shadowOf(a).clickMenuItem(FileMan.MenuO0));
			Intent up = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, up.getAction());
			assertTrue(up.getDataString().startsWith("market://details?id=scd.at"));
		}
	}

	@Test
	public void imagesGetAThumbnailInPlaceOfTheFileIcon() throws Exception {
		dir(new File(tmp.getRoot(), "src/pics"));
		// A real 30 by 20 PNG is written so that a thumbnail can be decoded from it.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", new File(tmp.getRoot(), "src/pics/shot.png"));
		write(new File(tmp.getRoot(), "src/pics/plain.dat"), "d");
		FileMan fm = twoTabs();
		tapRow(fm, "pics");
		android.graphics.Bitmap thumb = ((BitmapDrawable) row(fm, "shot.png").getIcon()).getBitmap();
		assertEquals("30x20", thumb.getWidth() + "x" + thumb.getHeight());
		// /proc/self/fd lists the process's open files; none may still be the image once its
		// thumbnail is made.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("image left open", fd.getCanonicalPath().endsWith("shot.png"));
		// A file that is not an image keeps the plain file icon.
		assertEquals(R.drawable.icon_file, shadowOf(row(fm, "plain.dat").getIcon()).getCreatedFromResId());
	}

	@Test
	public void theSettingsButtonOpensSettingsAndClosesTheFileManager() throws Exception {
		FileMan fm = twoTabs();
		// btncm0 starts settings and finishes the file manager at once.
		button(fm, R.id.fileman_btncm0);
		assertEquals(AtfmSettings.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fm.isFinishing());
	}
}
