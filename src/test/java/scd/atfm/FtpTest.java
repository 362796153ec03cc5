/*
 * Drives the file manager's FTP and FTPS features against an Apache FtpServer started on the
 * loopback address inside each test. startServer builds a plain or implicit-TLS listener, an
 * ftplet that refuses any delete of kept.txt, and a user "tester" with write permission rooted in
 * a fresh temporary folder. stopServer drops the app's client and stops the server after every
 * test. openForm, connect and connected drive the FTP dialog through AppTest helpers, and the
 * tests then check titles, listed rows, saved preferences and files on both sides. startServer
 * must run before a test types the port, since it sets that field.
 */
package scd.atfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;

/** FTP and FTPS through an Apache FtpServer on this machine. */
public class FtpTest extends AppTest {

	/**
	 * Set by startServer; stays null when a test never starts a server, which stopServer checks
	 * before stopping.
	 */
	FtpServer server;
	/**
	 * Chosen by freePort before the listener is created; tests type it into the form as text.
	 */
	int port;
	/**
	 * home is the FTP user's root, so files written there are what the server lists; local is the
	 * folder tab 0 shows, set by openForm or localAndFtpTabs.
	 */
	File home, local;

	/**
	 * Starts the server on 127.0.0.1 and a free port, with user tester and its home folder. It
	 * refuses to delete files named kept.txt.
	 */
	void startServer(boolean implicitTls) throws Exception {
		// Under the JUnit temporary root, so each test starts with an empty server root.
		home = new File(tmp.getRoot(), "home");
		home.mkdirs();
		port = freePort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		if (implicitTls) {
			// keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 store; its
			// store and key password must equal the one given to setKeystorePassword below.
			File keys = new File(tmp.getRoot(), "keys.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-alias", "ftp", "-dname", "CN=localhost", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret1",
					"-keypass", "secret1").inheritIO().start();
			// A nonzero exit means no keystore was written, so the test stops here instead of
			// failing later during TLS setup.
			assertEquals(0, p.waitFor());
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keys);
			ssl.setKeystoreType("PKCS12");
			ssl.setKeystorePassword("secret1");
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// With implicit SSL the TLS handshake starts as soon as a client connects;
			// connectsAndListsOverFtps checks the form's FTPS box to match.
			listener.setImplicitSsl(true);
		}
		factory.addListener("default", listener.createListener());
		factory.setFtplets(new java.util.HashMap<>(Collections.singletonMap("keep", new DefaultFtplet() {
			public FtpletResult onDeleteStart(FtpSession session, FtpRequest request) throws FtpException, java.io.IOException {
				// Any other delete proceeds normally: "made/gone.txt" is removed, while
				// "made/kept.txt" is answered with the failure below.
				if (!request.getArgument().endsWith("kept.txt"))
					return FtpletResult.DEFAULT;
				// Writing a 550 reply and returning SKIP answers the DELE as failed without the
				// server removing the file.
				session.write(new DefaultFtpReply(550, "Kept"));
				return FtpletResult.SKIP;
			}
		})));
		BaseUser user = new BaseUser();
		user.setName("tester");
		// The password the tests type; typing "wrong" instead gives a login error.
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the user could only read, so uploads, new folders, renames and
		// deletes would be refused.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket and returns the number;
	 * with no server started on it, a connection to that port is refused, which the no-server case
	 * relies on.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	@After
	public void stopServer() {
		// Mtd.client is static, so a connection left open would carry into the next test; it is
		// closed before the server goes away.
		if (Mtd.client != null)
			Mtd.ftpDisconnect();
		if (server != null)
			server.stop();
	}

	/** Tab 0 shows a local folder; More, FTP, and the form filled in. */
	FileMan openForm() throws Exception {
		local = new File(tmp.getRoot(), "local");
		// Stored before launch so the file manager opens tab 0 on the local folder.
		prefs().edit().putString("ATFM_dir0", dir(local)).commit();
		FileMan fm = launch();
		// Opens the FTP entry from More and leaves its form dialog open for connect.
		more(fm, 2);
		return fm;
	}

	/**
	 * port is a String so a test can pass a value that is not a number, such as "21x"; remember
	 * and ftps set the two checkboxes before button1 confirms and settle waits for the app.
	 */
	void connect(FileMan fm, String port, String password, boolean remember, boolean ftps) {
		type(R.id.fileman_ftphost, "127.0.0.1");
		type(R.id.fileman_ftpport, port);
		type(R.id.fileman_ftpid, "tester");
		type(R.id.fileman_ftppw, password);
		((CheckBox) dialog().findViewById(R.id.fileman_ftpcb)).setChecked(remember);
		((CheckBox) dialog().findViewById(R.id.fileman_ftpcs)).setChecked(ftps);
		tapDialog(R.id.button1);
		settle(fm);
	}

	FileMan connected() throws Exception {
		startServer(false);
		FileMan fm = openForm();
		connect(fm, "" + port, "secret", false, false);
		// A non-null client shows the connection succeeded.
		assertNotNull(Mtd.client);
		return fm;
	}

	@Test
	public void connectsListsTheRootAndSavesTheForm() throws Exception {
		startServer(false);
		write(new File(home, "remote.txt"), "r");
		new File(home, "rdir").mkdir();
		FileMan fm = openForm();
		connect(fm, "" + port, "secret", true, false);
		// The bracketed number counts the listed entries: rdir and remote.txt give 2.
		assertEquals("[FTP]  [2]", fm.getTitle().toString());
		assertEquals(Arrays.asList("rdir", "remote.txt"), rows(fm));
		// With remember checked, all four fields are stored, the password exactly as typed.
		assertEquals("127.0.0.1", prefs().getString("ATFM_ftphost", ""));
		assertEquals("" + port, prefs().getString("ATFM_ftpport", ""));
		assertEquals("tester", prefs().getString("ATFM_ftpuser", ""));
		assertEquals("secret", prefs().getString("ATFM_ftppswd", ""));

		// Back from the server root leaves FTP; reopening the form then shows the saved host and
		// password.
		fm.onBackPressed();
		settle(fm);
		more(fm, 2);
		assertEquals("127.0.0.1", text(R.id.fileman_ftphost));
		assertEquals("secret", text(R.id.fileman_ftppw));
		connect(fm, "" + port, "secret", false, false);
		// With remember unchecked the password is stored as an empty string; the "none" default
		// tells that apart from a missing key.
		assertEquals("", prefs().getString("ATFM_ftppswd", "none"));
	}

	@Test
	public void reportsABadPortAWrongPasswordAndNoServer() throws Exception {
		startServer(false);
		FileMan fm = openForm();
		// "21x" cannot be a port, so the app shows fm_err_port.
		connect(fm, "21x", "secret", false, false);
		assertEquals(fm.getString(R.string.fm_err_port), text(R.id.message));
		// Each error dialog is dismissed and the form reopened before the next attempt.
		tapDialog(R.id.button1);
		more(fm, 2);
		connect(fm, "" + port, "wrong", false, false);
		assertEquals("Login error", text(R.id.message));
		tapDialog(R.id.button1);
		more(fm, 2);
		// A port from freePort has no listener, so the connection is refused; afterwards no client
		// remains and the title is still the empty local folder.
		connect(fm, "" + freePort(), "secret", false, false);
		assertEquals("Could not connect to the server", text(R.id.message));
		assertNull(Mtd.client);
		assertEquals(local.getPath() + "  [0]", fm.getTitle().toString());
	}

	@Test
	public void browsesAndDisconnectsByBackOrMore() throws Exception {
		FileMan fm = connected();
		write(new File(home, "rdir/inner.txt"), "i");
		// Reloads the server root so rdir/inner.txt, written after connecting, is listed.
		fm.showFiles("[FTP]/");
		settle(fm);
		tapRow(fm, "rdir");
		assertEquals("[FTP]/rdir  [1]", fm.getTitle().toString());
		assertEquals(Arrays.asList("inner.txt"), rows(fm));
		// The first Back goes up from rdir to the root and the second leaves FTP and disconnects.
		fm.onBackPressed();
		settle(fm);
		fm.onBackPressed();
		settle(fm);
		assertNull(Mtd.client);
		assertEquals(local.getPath() + "  [0]", fm.getTitle().toString());

		more(fm, 2);
		connect(fm, "" + port, "secret", false, false);
		// Choosing FTP from More while connected disconnects instead of opening the form.
		more(fm, 2);
		settle(fm);
		assertNull(Mtd.client);
		assertEquals(local.getPath() + "  [0]", fm.getTitle().toString());
	}

	/** Tab 0 local, tab 1 on the server's root. */
	FileMan localAndFtpTabs() throws Exception {
		startServer(false);
		local = new File(tmp.getRoot(), "local");
		prefs().edit().putString("ATFM_dir0", dir(local)).commit();
		FileMan fm = launch();
		// Switching to tab 1 before connecting keeps tab 0 on the local folder, so the two tabs
		// can copy between each other; "[0]" confirms the empty server root.
		tab(fm, R.id.fileman_btnpg1);
		more(fm, 2);
		connect(fm, "" + port, "secret", false, false);
		assertEquals("[FTP]  [0]", fm.getTitle().toString());
		return fm;
	}

	@Test
	public void uploadsAndDownloadsFilesAndFolders() throws Exception {
		FileMan fm = localAndFtpTabs();
		write(new File(local, "a.txt"), "up");
		write(new File(local, "d/x.txt"), "x");
		write(new File(home, "r.txt"), "down");
		write(new File(home, "rd/in/y.txt"), "y");
		// A '$' in a remote folder name checks that such paths download intact.
		write(new File(home, "rd/pay$day/z.txt"), "z");
		tab(fm, R.id.fileman_btnpg0);
		// check selects rows and btncm1 marks them for copying; btncm3 in the other tab pastes
		// them, uploading a.txt and folder d with its contents.
		check(fm, "a.txt", "d");
		button(fm, R.id.fileman_btncm1);
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		settle(fm);
		assertEquals("up", read(new File(home, "a.txt")));
		assertEquals("x", read(new File(home, "d/x.txt")));

		check(fm, "r.txt", "rd");
		button(fm, R.id.fileman_btncm1);
		button(fm, R.id.fileman_btncm3);
		// Pasting into the FTP tab from which the items were marked is refused with fm_ftp_nocp;
		// the marked items stay ready for tab 0.
		assertEquals(fm.getString(R.string.fm_ftp_nocp), text(R.id.message));
		tapDialog(R.id.button1);
		tab(fm, R.id.fileman_btnpg0);
		button(fm, R.id.fileman_btncm3);
		settle(fm);
		assertEquals("down", read(new File(local, "r.txt")));
		assertEquals("y", read(new File(local, "rd/in/y.txt")));
		assertEquals("z", read(new File(local, "rd/pay$day/z.txt")));
		// A copy leaves the remote original in place.
		assertTrue(new File(home, "r.txt").exists());
	}

	@Test
	public void movesBothWays() throws Exception {
		FileMan fm = localAndFtpTabs();
		write(new File(local, "a.txt"), "up");
		write(new File(home, "rd/y.txt"), "y");
		tab(fm, R.id.fileman_btnpg0);
		check(fm, "a.txt");
		// btncm2 marks for moving; the paste asks for confirmation, and once it is done the source
		// is gone, whether local a.txt after uploading or remote rd after downloading.
		button(fm, R.id.fileman_btncm2);
		tab(fm, R.id.fileman_btnpg1);
		button(fm, R.id.fileman_btncm3);
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals("up", read(new File(home, "a.txt")));
		assertFalse(new File(local, "a.txt").exists());

		check(fm, "rd");
		button(fm, R.id.fileman_btncm2);
		tab(fm, R.id.fileman_btnpg0);
		button(fm, R.id.fileman_btncm3);
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals("y", read(new File(local, "rd/y.txt")));
		assertFalse(new File(home, "rd").exists());
	}

	@Test
	public void remoteNewFolderRenameDetailsAndDelete() throws Exception {
		FileMan fm = localAndFtpTabs();
		write(new File(home, "r.txt"), "12345");
		write(new File(home, "rd/in/y.txt"), "yy");
		write(new File(home, "rd/z.txt"), "zzz");
		fm.showFiles("[FTP]/");
		settle(fm);

		// btncm5 asks for a name in the text box and creates that folder on the server.
		button(fm, R.id.fileman_btncm5);
		type(R.id.textbox, "made");
		tapDialog(R.id.button1);
		settle(fm);
		assertTrue(new File(home, "made").isDirectory());

		longPress(fm, "r.txt");
		// The long-press menu's first slot renames; the file keeps its five bytes under the new
		// name.
		tapDialog(R.id.slot0);
		type(R.id.textbox, "s.txt");
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals("12345", read(new File(home, "s.txt")));
		assertEquals(Arrays.asList("made", "rd", "s.txt"), rows(fm));

		// details returns the lines of the details dialog; for a file, index 0 is the type and 5
		// the size.
		String[] v = details(fm, "s.txt");
		assertEquals("regular file", v[0]);
		assertEquals("5 bytes", v[5]);
		tapDialog(R.id.button1);
		v = details(fm, "rd");
		// rd holds one folder (in) and two files, y.txt "yy" and z.txt "zzz", so 2 + 3 gives "5
		// B".
		assertEquals(Arrays.asList("folder", "1", "2", "5 B"), Arrays.asList(v[0], v[5], v[6], v[7]));
		tapDialog(R.id.button1);

		check(fm, "rd", "s.txt");
		button(fm, R.id.fileman_btncm4);
		// btncm4 deletes after confirmation, taking rd with its contents and leaving only made.
		tapDialog(R.id.button1);
		settle(fm);
		assertEquals(Arrays.asList("made"), Arrays.asList(home.list()));
		assertEquals(Arrays.asList("made"), rows(fm));

		// a file the server keeps: the rest goes and the delete ends
		write(new File(home, "made/kept.txt"), "k");
		write(new File(home, "made/gone.txt"), "g");
		check(fm, "made");
		button(fm, R.id.fileman_btncm4);
		tapDialog(R.id.button1);
		settle(fm);
		// Only kept.txt is left: gone.txt is removed, the ftplet refuses kept.txt with 550, and
		// made therefore remains as well.
		assertEquals(Arrays.asList("kept.txt"), Arrays.asList(new File(home, "made").list()));
	}

	@Test
	public void connectsAndListsOverFtps() throws Exception {
		// An implicit-TLS server needs the FTPS box checked in the form.
		startServer(true);
		write(new File(home, "secure.txt"), "s");
		FileMan fm = openForm();
		connect(fm, "" + port, "secret", false, true);
		assertEquals("[FTP]  [1]", fm.getTitle().toString());
		assertEquals(Arrays.asList("secure.txt"), rows(fm));
		// The FTPS choice is saved even though remember is unchecked.
		assertTrue(prefs().getBoolean("ATFM_ftpftps", false));
	}
}
