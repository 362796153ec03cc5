/*
 * Runs a four-tab file manager. Each tab is a ListView in a ViewPager with its own folder (dir0 to
 * dir3), a restore row (cpos) and a scroll back-stack (ppos), and dir always mirrors the active
 * tab. setPage and setDir lead to showFiles, which lists the folder on a worker thread and lets a
 * Handler install the rows; loadThumbs later fills icons for rows scrolled into view. File actions
 * call the static Mtd helpers, mostly on threads that report through Handler codes: 0 progress, 1
 * done, 2 or 3 error. Mtd.BUSY serializes all of this, and list[i] must describe row i of the
 * active adapter.
 */
package scd.atfm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Worker threads started here write list, cpos, isLoading and Mtd.BUSY while the UI thread reads
 * them, so the order in which each method sets and clears those fields is part of its contract.
 */
public class FileMan extends Activity {

	/**
	 * Adapter of pgView; showFiles calls notifyDataSetChanged on it after swapping the list
	 * adapters.
	 */
	private MyPagerAdapter pgAdapter;
	private GestureDetector gestureDetector;
	private android.view.View.OnTouchListener gestureListener;
	private SharedPreferences pref;
	/**
	 * Name of the private preferences file. Every key below lives in it: the current tab, each
	 * tab's folder, the FTP form values, the display options and the search options.
	 */
	private static final String ATFM_PREFS_FILE = "ATFM_preferences";
	private static final String ATFM_CNT_PAGE = "ATFM_page";
	/**
	 * Last local folder per tab. setPage and setDir rewrite these keys only when the path is
	 * neither FTP nor inside a .zip or .apk, and disconnectFromFTP relies on that to send tabs
	 * back to a local folder.
	 */
	private static final String ATFM_DIR_PAG0 = "ATFM_dir0";
	private static final String ATFM_DIR_PAG1 = "ATFM_dir1";
	private static final String ATFM_DIR_PAG2 = "ATFM_dir2";
	private static final String ATFM_DIR_PAG3 = "ATFM_dir3";
	/**
	 * User-chosen starting folders per tab, saved by startingFolders after getTypedFolder
	 * normalizes them. initialize reads these instead of the ATFM_DIR_PAG keys when ATFM_DIR_USER
	 * is true.
	 */
	private static final String ATFM_DIR_SPG0 = "ATFM_sdp0";
	private static final String ATFM_DIR_SPG1 = "ATFM_sdpd";
	private static final String ATFM_DIR_SPG2 = "ATFM_sdp2";
	private static final String ATFM_DIR_SPG3 = "ATFM_sdp3";
	/**
	 * True when the user picked fixed starting folders in startingFolders; false, the default,
	 * reopens each tab at its last folder.
	 */
	private static final String ATFM_DIR_USER = "ATFM_sdus";
	/**
	 * FTP form fields restored by connectToFTP. The password is written only while ATFM_FTP_REMP
	 * is true; otherwise an empty string is stored in its place.
	 */
	private static final String ATFM_FTP_HOST = "ATFM_ftphost";
	private static final String ATFM_FTP_PORT = "ATFM_ftpport";
	private static final String ATFM_FTP_USER = "ATFM_ftpuser";
	private static final String ATFM_FTP_PSWD = "ATFM_ftppswd";
	private static final String ATFM_FTP_REMP = "ATFM_ftpremp";
	private static final String ATFM_FTP_FTPS = "ATFM_ftpftps";
	/**
	 * Display and behaviour options: the full-screen window, whether Back at the root opens
	 * AtfmSettings instead of finishing, the value passed to Mtd.open, and the background skin
	 * index.
	 */
	private static final String ATFM_OPT_FULLSCR = "ATFM_fullscreen";
	private static final String ATFM_OPT_MENUEXT = "ATFM_menuonexit";
	private static final String ATFM_OPT_ROOTFNC = "ATFM_root";
	private static final String ATFM_OPT_BACKGRD = "ATFM_background";
	/**
	 * Three-character search setup, e.g. "SYC", read and written by searchFile, which explains
	 * each position.
	 */
	private static final String ATFM_SEARCH_OPTS = "ATFM_searchopts";
	/**
	 * Index 0 to 3 of the active tab. It is persisted under ATFM_CNT_PAGE so the app reopens on
	 * the same tab.
	 */
	private int page = 0;
	/**
	 * Per-tab first visible row to restore when that tab's listing is installed. It is 0 after
	 * entering a new folder, and loadThumbs keeps it up to date with the current scroll position.
	 */
	private int[] cpos = new int[4];
	/**
	 * Per-tab stack of first visible rows. setDir(path, false) pushes the current position before
	 * descending, and setDir(path, true) pops it when going back. initialize adds the four stacks,
	 * so index page is always valid afterwards.
	 */
	private ArrayList<Stack<Integer>> ppos = new ArrayList<Stack<Integer>>();
	/**
	 * Folder of the active tab. Local folders carry a trailing slash (the title code strips the
	 * last character unless the path is "/"), and FTP folders start with "[FTP]". The default is
	 * the first of /mnt/sdcard/ and /sdcard/ that exists, else the root.
	 */
	private String dir =
		(new File("/mnt/sdcard").exists()) ? "/mnt/sdcard/" :
		(new File("/sdcard").exists()) ? "/sdcard/" : "/";
	/**
	 * Tab 0 defaults to the storage folder picked above and the other tabs to the root; initialize
	 * overwrites all four from preferences.
	 */
	private String dir0 = dir;
	private String dir1 = "/";
	private String dir2 = "/";
	private String dir3 = "/";
	/**
	 * full is the full-screen flag and menu decides whether Back at the root opens AtfmSettings;
	 * onCreate reloads both from preferences.
	 */
	private boolean full = true;
	private boolean menu = true;
	/**
	 * Background index 0 to 9 from ATFM_OPT_BACKGRD. Values 7 and up switch the tab drawables and
	 * make the lists transparent, and 9 also switches the command icon background.
	 */
	private int skin = 0;
	/**
	 * Drawables for unselected tabs, the selected tab and btncm0's normal state; initialize swaps
	 * them by skin before any tab is drawn.
	 */
	private int tab_bkg_id = R.drawable.btn_tab_backgrnd;
	private int tab_sel_id = R.drawable.btn_tab_selected;
	private int icn_bkg_id = R.drawable.btn_icon;
	/**
	 * One ListView per tab; its index equals the tab index and the pager child position.
	 */
	private ListView[] listview;
	private CustomViewPager pgView;
	private Button btnpg0;
	private Button btnpg1;
	private Button btnpg2;
	private Button btnpg3;
	private Button btncm0;
	private Button btncm1;
	private Button btncm2;
	private Button btncm3;
	private Button btncm4;
	private Button btncm5;
	private Button btncm6;
	/**
	 * Clipboard mode: -1 empty, 1 copy, 2 move. cBoard holds the source paths (record text up to
	 * the first ';'), and btncm1 or btncm2 shows their count while a mode is active.
	 */
	private int cAction = -1;
    private ArrayList<String> cBoard = new ArrayList<String>();
	/**
	 * Raw records of the active listing, each "path;type;mode;uid;gid;size;time;name;link".
	 * showFiles reorders them so folders and links come first, matching the adapter's row order,
	 * and every handler indexes this array with a row position.
	 */
	private String[] list;
	/**
	 * Handshake with the showFiles worker: isLoading stays true while it runs, stopLoading asks it
	 * to quit at its next check, and stopLoadingAndJoin waits for isLoading to drop.
	 */
	volatile boolean isLoading = false;
	volatile boolean stopLoading = false;
	/**
	 * Cancel flag polled between items by the local move and delete loops; their Stop buttons set
	 * it.
	 */
	boolean stopDo;
	/**
	 * Request codes that let onActivityResult tell a PlainText editor result from an AtfmLister
	 * search result.
	 */
	private static final int PT_REQUEST_CODE=101;
	private static final int AL_REQUEST_CODE=102;
	/**
	 * Id of the single options menu entry added by populateOptionMenu.
	 */
	public static final int MenuO0=Menu.FIRST;

	/**
	 * Copies an asset into the app's private files folder under the same name and marks it
	 * executable. An existing copy is kept, except a busybox file of exactly 440228 bytes, which
	 * is deleted and copied again. Any exception is swallowed, so the caller gets no sign of
	 * failure.
	 */
	public void copyAssetsFile(String filename){

		// This is the same folder openFileOutput writes into, so the chmod below acts on the
		// copied file.
		String filePath = getFilesDir() + File.separator + filename;
		
		File file = new File(filePath);
		if(file.exists())
		{
			if(filename.equals("busybox") && file.length() == 440228)
			 file.delete();
			else
			 return;
		}
		
		try{
			InputStream is = getAssets().open(filename);
			
			FileOutputStream fos = this.getBaseContext().openFileOutput(
					filename, Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int offset;

			// read returns -1 at the end of the stream, so the loop copies 1024-byte blocks until
			// then.
			while ((offset = is.read(buffer)) > 0){
				fos.write(buffer, 0, offset);
			}

			is.close();
			fos.close();
			
			// Mode 700 gives the owner read, write and execute, and nobody else any access.
			Runtime.getRuntime().exec("chmod 700 "+filePath);
		}
		catch(Exception e){

			}
	}

	/**
	 * Order matters here. The window flags and requestWindowFeature must be set before initialize
	 * calls setContentView, and busybox is copied first so the folder handed to Mtd.setCmdDir
	 * already holds it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		copyAssetsFile("busybox");
		pref = getSharedPreferences(ATFM_PREFS_FILE, Context.MODE_PRIVATE);
		menu = pref.getBoolean(ATFM_OPT_MENUEXT, true);
		full = pref.getBoolean(ATFM_OPT_FULLSCR, true);
		if (full) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Enables the title-bar spinner that showFiles and the page listener switch on and off
		// while a folder loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				
		Eula.show(this);
		initialize();
	}

	/**
	 * Builds the whole screen from preferences: background skin, ad banner, four list views, the
	 * pager, the tab and command buttons, skin-specific drawables, the per-tab history stacks and
	 * each tab's starting folder. It ends with setPage, which starts the first listing, so every
	 * field that setPage and showFiles use must be ready by then.
	 */
	public void initialize() {

		setContentView(R.layout.fileman);
		LinearLayout layout = (LinearLayout) findViewById(R.id.fileman_mainlayout);
		// Skin 0, and any value outside 1 to 9, keeps the layout's own background.
		skin = pref.getInt(ATFM_OPT_BACKGRD, 0);
		switch(skin){
			case 1:	layout.setBackgroundResource(R.drawable.background1); break;
			case 2:	layout.setBackgroundResource(R.drawable.background2); break;
			case 3:	layout.setBackgroundResource(R.drawable.background3); break;
			case 4:	layout.setBackgroundResource(R.drawable.background4); break;
			case 5:	layout.setBackgroundResource(R.drawable.background5); break;
			case 6:	layout.setBackgroundResource(R.drawable.background6); break;
			case 7:	layout.setBackgroundResource(R.drawable.tilemaker); break;
			case 8:	layout.setBackgroundResource(R.drawable.tilemaker2); break;
			case 9:	layout.setBackgroundResource(R.drawable.background8); break;
		}
		setTitle("AT File Manager");
		// The banner is appended after the pager inside the main LinearLayout and requests an ad
		// at once.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		layout.addView(adView);
		AdRequest adrequest = new AdRequest();
		adView.loadAd(adrequest);

		// Restores the tab shown last; setPage at the end of initialize opens it.
		page = pref.getInt(ATFM_CNT_PAGE, 0);

		// Every touch on a list goes through gestureDetector, so ListGestureDetector can react to
		// drags that reach the top or bottom.
		gestureDetector = new GestureDetector(new ListGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Each tab list allows multiple choice and draws a transparent 2 px divider. Cache color
		// hint 0 keeps its translucent background visible while scrolling.
		listview = new ListView[4];
		for (int i = 0; i < 4; i++) {
			listview[i] = new ListView(this);
			listview[i].setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
			listview[i].setDivider(new ColorDrawable(0x00000000));
			listview[i].setDividerHeight(2);
			listview[i].setCacheColorHint(0);
			listview[i].setBackgroundColor(0x1000EFFF);
			listview[i].setItemsCanFocus(false);
			listview[i].setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listview[i].setFastScrollEnabled(true);
			listview[i].setOnItemClickListener(list_OnItemClickListener);
			listview[i]
					.setOnItemLongClickListener(list_OnItemLongClickListener);
			listview[i].setOnTouchListener(gestureListener);
			listview[i].setOnScrollListener(scrollListener);

			// The active tab shows "loading..." until showFiles installs the real rows. The other
			// tabs show "swipe to open" and get tag true, meaning not loaded yet; onPageSelected
			// and showFiles set the tag back to false.
			FileMan_ListItem placeholder;
			if (i == page)
				placeholder = new FileMan_ListItem("loading...", null, -1, skin);
			else {
				placeholder = new FileMan_ListItem("swipe to open", rDrawable(R.drawable.icon_back), 1, skin);
			}
			listview[i].setAdapter(new FileMan_ListAdapter(this, placeholder));
			listview[i].setTag((i != page));
		}

		pgView = (CustomViewPager) findViewById(R.id.pager);
		pgAdapter = new MyPagerAdapter();
		pgView.setAdapter(pgAdapter);
		// Children go in at positions 0 to 3, and MyPagerAdapter.instantiateItem returns
		// getChildAt(position), so this order must match the tab indexes used everywhere else.
		pgView.addView(listview[0], 0);
		pgView.addView(listview[1], 1);
		pgView.addView(listview[2], 2);
		pgView.addView(listview[3], 3);
		pgView.setPageMargin(5);
		pgView.setPageMarginDrawable(R.drawable.decor_separator5);
		// pageListener drives swiping: it prepares the target tab while the pager settles and
		// calls setPage once the pager is idle.
		pgView.setOnPageChangeListener(pageListener);

		btnpg0 = (Button) findViewById(R.id.fileman_btnpg0);
		btnpg0.setOnTouchListener(btn_OnTouchListener);
		btnpg1 = (Button) findViewById(R.id.fileman_btnpg1);
		btnpg1.setOnTouchListener(btn_OnTouchListener);
		btnpg2 = (Button) findViewById(R.id.fileman_btnpg2);
		btnpg2.setOnTouchListener(btn_OnTouchListener);
		btnpg3 = (Button) findViewById(R.id.fileman_btnpg3);
		btnpg3.setOnTouchListener(btn_OnTouchListener);
		btncm0 = (Button) findViewById(R.id.fileman_btncm0);
		btncm0.setOnTouchListener(btn_OnTouchListener);
		btncm1 = (Button) findViewById(R.id.fileman_btncm1);
		btncm1.setOnTouchListener(btn_OnTouchListener);
		btncm2 = (Button) findViewById(R.id.fileman_btncm2);
		btncm2.setOnTouchListener(btn_OnTouchListener);
		btncm3 = (Button) findViewById(R.id.fileman_btncm3);
		btncm3.setOnTouchListener(btn_OnTouchListener);
		btncm4 = (Button) findViewById(R.id.fileman_btncm4);
		btncm4.setOnTouchListener(btn_OnTouchListener);
		btncm5 = (Button) findViewById(R.id.fileman_btncm5);
		btncm5.setOnTouchListener(btn_OnTouchListener);
		btncm6 = (Button) findViewById(R.id.fileman_btncm6);
		btncm6.setOnTouchListener(btn_OnTouchListener);

		// background dependent resources
		if (skin >= 7) {
			// Skins 7 and up draw their own background, so the tinted list backgrounds are cleared
			// and the alternative tab drawables are used; skin 9 replaces these again below.
			tab_bkg_id = R.drawable.btn_tab_backgrnd2;
			tab_sel_id = R.drawable.btn_tab_selected2;
			listview[0].setBackgroundColor(0);
			listview[1].setBackgroundColor(0);
			listview[2].setBackgroundColor(0);
			listview[3].setBackgroundColor(0);
		}
		if (skin == 9) {
			tab_bkg_id = R.drawable.btn_tab_backgrnd3;
			tab_sel_id = R.drawable.btn_tab_selected3;
			icn_bkg_id = R.drawable.btn_icon3;
			btncm0.setBackgroundResource(icn_bkg_id);
			findViewById(R.id.line_top).setBackgroundColor(0xff6eb4f0);
			findViewById(R.id.line_btm).setBackgroundColor(0xff787878);
			findViewById(R.id.layout_bar).setBackgroundColor(0);
			findViewById(R.id.separator_btn).setBackgroundResource(
					R.drawable.decor_separator3);
		}

		// scroll position history of each page
		ppos.add(new Stack<Integer>());
		ppos.add(new Stack<Integer>());
		ppos.add(new Stack<Integer>());
		ppos.add(new Stack<Integer>());

		// setup commands and starting folders
		Mtd.setCmdDir(getFilesDir().getPath());
		// Mtd receives the files folder, where copyAssetsFile put busybox, and the root option
		// before any listing, since showFiles and every file action call into it.
		Mtd.open(pref.getBoolean(ATFM_OPT_ROOTFNC, false));
		// last is true unless the user chose fixed folders. Then the ATFM_DIR_PAG keys supply the
		// last folders; otherwise the ATFM_DIR_SPG keys do, with the current fields as defaults.
		// Example: with ATFM_DIR_USER false and nothing saved, dir0 keeps the storage default and
		// dir1 to dir3 stay "/".
		boolean last = !pref.getBoolean(ATFM_DIR_USER, false);
		dir0 = pref.getString((last) ? ATFM_DIR_PAG0 : ATFM_DIR_SPG0, dir0);
		dir1 = pref.getString((last) ? ATFM_DIR_PAG1 : ATFM_DIR_SPG1, dir1);
		dir2 = pref.getString((last) ? ATFM_DIR_PAG2 : ATFM_DIR_SPG2, dir2);
		dir3 = pref.getString((last) ? ATFM_DIR_PAG3 : ATFM_DIR_SPG3, dir3);
		btnpg0.setText(Mtd.nameOnly(dir0, 8));
		btnpg1.setText(Mtd.nameOnly(dir1, 8));
		btnpg2.setText(Mtd.nameOnly(dir2, 8));
		btnpg3.setText(Mtd.nameOnly(dir3, 8));

		// A saved folder that no longer exists falls back to the root, and the root is stored
		// under that tab's ATFM_DIR_PAG key.
		if (!(new File(dir0)).exists()) {
			dir0 = "/";
			btnpg0.setText(Mtd.nameOnly(dir0, 8));
			pref.edit().putString(ATFM_DIR_PAG0, dir0).commit();
		}
		if (!(new File(dir1)).exists()) {
			dir1 = "/";
			btnpg1.setText(Mtd.nameOnly(dir1, 8));
			pref.edit().putString(ATFM_DIR_PAG1, dir1).commit();
		}
		if (!(new File(dir2)).exists()) {
			dir2 = "/";
			btnpg2.setText(Mtd.nameOnly(dir2, 8));
			pref.edit().putString(ATFM_DIR_PAG2, dir2).commit();
		}
		if (!(new File(dir3)).exists()) {
			dir3 = "/";
			btnpg3.setText(Mtd.nameOnly(dir3, 8));
			pref.edit().putString(ATFM_DIR_PAG3, dir3).commit();
		}

		// page already equals the saved tab here, so setPage records cpos for that same tab before
		// listing its folder.
		setPage(page);
	}

	/**
	 * Mtd.close and the FTP disconnect run only when the activity is really finishing, not when it
	 * is destroyed for a configuration change.
	 */
	public void onDestroy() {
		super.onDestroy();

		if (isFinishing()) {
			// release shell and ftp client
			Mtd.close();
			if (Mtd.client != null)
				disconnectFromFTP();
		}
	}

	/**
	 * Back is ignored while Mtd.BUSY is set. At the FTP root it disconnects. In any other non-root
	 * folder it opens the parent with backward true, so the saved scroll row is popped. At "/" it
	 * opens AtfmSettings or finishes, depending on the menu option.
	 */
	public void onBackPressed() {
		if (!Mtd.BUSY) {
			if (dir.equals("[FTP]/")) {
				disconnectFromFTP();
			} else if (!dir.equals("/"))
				setDir(Mtd.pathOnly(dir), true);
			else if (menu)
				atSelect();
			else
				finish();
		}
	}

	// *****************************************************************************************************************************
	// Scroll gesture listener, loads thumbnails at the list ends
	// -----------------------------------------------------------------------------------------------------------------------------

	class ListGestureDetector extends SimpleOnGestureListener {

		/**
		 * Edge position seen on the previous scroll event. It makes loadThumbs fire once when the
		 * list reaches the top or bottom, rather than on every event that follows.
		 */
		int lastPos;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			int p;
			// e2 below e1 means the finger moved down, which scrolls toward the top, so the first
			// visible row is checked; otherwise the last visible row is compared with the final
			// index. Returning false leaves the scroll itself to the ListView.
			if (e1.getY() < e2.getY()) {
				p = listview[page].getFirstVisiblePosition();
				if (p != lastPos && p <= 0)
					loadThumbs();
				lastPos = p;
			} else {
				p = listview[page].getLastVisiblePosition();
				if (p != lastPos && p >= listview[page].getCount() - 1)
					loadThumbs();
				lastPos = p;
			}

			return false;
		}

	}

	// *****************************************************************************************************************************
	// UI METHODS
	// -----------------------------------------------------------------------------------------------------------------------------

	public void setViews(int nPage) {
		// Updates the tab labels and highlights for nPage without listing anything. pageListener
		// calls it while the pager settles, so the tabs react before setPage runs; unlike setPage
		// it changes neither page, dir nor preferences.
		String nDir = null;
		if (nPage == 0)
			nDir = dir0;
		else if (nPage == 1)
			nDir = dir1;
		else if (nPage == 2)
			nDir = dir2;
		else
			nDir = dir3;
		// Any .zip or .apk in the folder path counts as an archive, e.g. /sdcard/a.zip/ or
		// /sdcard/b.apk/res/, and dims the cut, paste, delete and new icons.
		boolean isArc = nDir.toLowerCase().contains(".zip")
			|| nDir.toLowerCase().contains(".apk");

		switch (nPage) {
		case 0:
			btnpg0.setText(Mtd.nameOnly(nDir, 8));
			btnpg0.setBackgroundResource(tab_sel_id);
			btnpg1.setBackgroundResource(tab_bkg_id);
			btnpg2.setBackgroundResource(tab_bkg_id);
			btnpg3.setBackgroundResource(tab_bkg_id);
			break;

		case 1:
			btnpg1.setText(Mtd.nameOnly(nDir, 8));
			btnpg0.setBackgroundResource(tab_bkg_id);
			btnpg1.setBackgroundResource(tab_sel_id);
			btnpg2.setBackgroundResource(tab_bkg_id);
			btnpg3.setBackgroundResource(tab_bkg_id);
			break;

		case 2:
			btnpg2.setText(Mtd.nameOnly(nDir, 8));
			btnpg0.setBackgroundResource(tab_bkg_id);
			btnpg1.setBackgroundResource(tab_bkg_id);
			btnpg2.setBackgroundResource(tab_sel_id);
			btnpg3.setBackgroundResource(tab_bkg_id);
			break;

		case 3:
			btnpg3.setText(Mtd.nameOnly(nDir, 8));
			btnpg0.setBackgroundResource(tab_bkg_id);
			btnpg1.setBackgroundResource(tab_bkg_id);
			btnpg2.setBackgroundResource(tab_bkg_id);
			btnpg3.setBackgroundResource(tab_sel_id);
			break;
		}

		// These drawables only change the look; btn_OnTouchListener separately ignores the same
		// four buttons inside archive paths.
		btncm2.setBackgroundResource((isArc) ? R.drawable.btn_cut_disabled
				: R.drawable.btn_cut);
		btncm3.setBackgroundResource((isArc) ? R.drawable.btn_paste_disabled
				: R.drawable.btn_paste);
		btncm4.setBackgroundResource((isArc) ? R.drawable.btn_del_disabled
				: R.drawable.btn_del);
		btncm5.setBackgroundResource((isArc) ? R.drawable.btn_new_disabled
				: R.drawable.btn_new);
	}

	/**
	 * Stops a running showFiles worker by setting stopLoading and polling every 10 ms until the
	 * worker clears isLoading. The worker checks the flag between records and between icons, so
	 * the wait lasts at least until the current Mtd listing call returns. It blocks the calling
	 * thread, normally the UI thread.
	 */
	public void stopLoadingAndJoin() {

		if (isLoading) {
			stopLoading = true;
			while (isLoading)
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
		}
		// The flags are reset even when nothing was loading, so Mtd.BUSY is always false on
		// return; setPage relies on that and sets it again right after.
		stopLoading = false;
		isLoading = false;
		Mtd.BUSY = false;
	}

	/**
	 * Implements the pressed look and the click by hand. ACTION_DOWN shows the pressed drawable, a
	 * move outside the button restores the normal one, and ACTION_UP restores it and runs the
	 * action only when released inside. It always returns true, so the Button's own click handling
	 * never runs.
	 */
	private OnTouchListener btn_OnTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			// Inside a .zip or .apk folder (a path containing ".zip/" or ".apk/"), the cut, paste,
			// delete and new buttons swallow every event without feedback.
			if (!(dir.toLowerCase().contains(".zip/") && (v == btncm2
					|| v == btncm3 || v == btncm4 || v == btncm5))
					&& !(dir.toLowerCase().contains(".apk/") && (v == btncm2
							|| v == btncm3 || v == btncm4 || v == btncm5))) {

				// Tab buttons have no pressed drawable, so only the command buttons change here.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (v == btncm0) {
						v.setBackgroundResource(R.drawable.btn_icon_press);
					} else if (v == btncm1) {
						v.setBackgroundResource(R.drawable.btn_copy_press);
					} else if (v == btncm2) {
						v.setBackgroundResource(R.drawable.btn_cut_press);
					} else if (v == btncm3) {
						v.setBackgroundResource(R.drawable.btn_paste_press);
					} else if (v == btncm4) {
						v.setBackgroundResource(R.drawable.btn_del_press);
					} else if (v == btncm5) {
						v.setBackgroundResource(R.drawable.btn_new_press);
					} else if (v == btncm6) {
						v.setBackgroundResource(R.drawable.btn_more_press);
					}

				}

				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// getDrawingRect is in view-local coordinates, the same space as event.getX
					// and getY, so the test tells whether the finger is still over the button.
					Rect r = new Rect();
					v.getDrawingRect(r);
					if (!r.contains((int) event.getX(), (int) event.getY())) {
						if (v == btncm0) {
							v.setBackgroundResource(icn_bkg_id);
						} else if (v == btncm1) {
							v.setBackgroundResource(R.drawable.btn_copy);
						} else if (v == btncm2) {
							v.setBackgroundResource(R.drawable.btn_cut);
						} else if (v == btncm3) {
							v.setBackgroundResource(R.drawable.btn_paste);
						} else if (v == btncm4) {
							v.setBackgroundResource(R.drawable.btn_del);
						} else if (v == btncm5) {
							v.setBackgroundResource(R.drawable.btn_new);
						} else if (v == btncm6) {
							v.setBackgroundResource(R.drawable.btn_more);
						}

					}
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// btncm0 returns to icn_bkg_id, which depends on the skin; the other buttons
					// use fixed drawables.
					if (v == btncm0) {
						v.setBackgroundResource(icn_bkg_id);
					} else if (v == btncm1) {
						v.setBackgroundResource(R.drawable.btn_copy);
					} else if (v == btncm2) {
						v.setBackgroundResource(R.drawable.btn_cut);
					} else if (v == btncm3) {
						v.setBackgroundResource(R.drawable.btn_paste);
					} else if (v == btncm4) {
						v.setBackgroundResource(R.drawable.btn_del);
					} else if (v == btncm5) {
						v.setBackgroundResource(R.drawable.btn_new);
					} else if (v == btncm6) {
						v.setBackgroundResource(R.drawable.btn_more);
					}

					// The action runs only for a release inside the bounds, so dragging off a
					// button cancels it.
					Rect r = new Rect();
					v.getDrawingRect(r);
					if (r.contains((int) event.getX(), (int) event.getY())) {

						if (v == btnpg0) {
							setPage(0);
						} else if (v == btnpg1) {
							setPage(1);
						} else if (v == btnpg2) {
							setPage(2);
						} else if (v == btnpg3) {
							setPage(3);
						} else if (v == btncm0) {
							atSelect();
						} else if (v == btncm1) {
							cm1Exec();
						} else if (v == btncm2) {
							cm2Exec();
						} else if (v == btncm3) {
							cm3Exec();
						} else if (v == btncm4) {
							cm4Exec();
						} else if (v == btncm5) {
							cm5Exec();
						} else if (v == btncm6) {
							cm6Exec();
						}
					}
				}

			}
			return true;
		}
	};

	// *****************************************************************************************************************************
	// LISTVIEWS & NAVIGATION
	// -----------------------------------------------------------------------------------------------------------------------------

	private class MyPagerAdapter extends PagerAdapter {

		/**
		 * The pages are the four ListViews already added to the pager in initialize. The count is
		 * fixed at 4 to match them, instantiateItem returns the existing child, destroyItem
		 * removes nothing, and no state is saved or restored.
		 */
		public int getCount() {
			return 4;
		}

		public Object instantiateItem(View collection, int position) {
			return ((ViewPager) collection).getChildAt(position);
		}

		public void destroyItem(View collection, int position, Object view) {
		}

		public void finishUpdate(View container) {
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
		}

		/**
		 * POSITION_NONE makes the pager re-query every page on notifyDataSetChanged, which
		 * showFiles calls after swapping adapters.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * instantiateItem returns the page view itself, so identity is the right test.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisible,
				int countVisible, int count) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// load thumbnails once scrolling has stopped
			if (scrollState == SCROLL_STATE_IDLE)
				loadThumbs();
		}
	};

	/**
	 * Handles a swipe in two steps. When the pager starts settling on another tab, the running
	 * listing is stopped, the title shows the target folder with "[...]" and the spinner, and the
	 * tabs are redrawn. When the pager becomes idle, setPage loads that tab. isSelected links the
	 * two steps, so settling back onto the same tab does nothing.
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		boolean isSelected = false;

		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				int nPage = pgView.getCurrentItem();
				if (nPage == page)
					return;
				isSelected = true;
				stopLoadingAndJoin();

				String nDir;
				if (nPage == 0)
					nDir = dir0;
				else if (nPage == 1)
					nDir = dir1;
				else if (nPage == 2)
					nDir = dir2;
				else
					nDir = dir3;
				// The title drops the trailing slash except for the root, e.g. "/sdcard/" shows as
				// "/sdcard  [...]".
				if (!nDir.equals("/"))
					nDir = nDir.substring(0, nDir.length() - 1);
				setTitle(nDir + "  [...]");
				setProgressBarIndeterminateVisibility(true);
				setViews(nPage);
			}
			if (state == ViewPager.SCROLL_STATE_IDLE && isSelected) {
				setPage(pgView.getCurrentItem());
				isSelected = false;
			}
		}

		// While dragging, an unloaded tab to the left of the current one gets a "swipe to open"
		// placeholder with the forward icon, replacing the one initialize gave it. Its tag stays
		// true, so this repeats on each scroll callback until the tab is selected or loaded.
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if ((Boolean) listview[position].getTag() && position < page) {
				FileMan_ListItem placeholder = new FileMan_ListItem(
						"swipe to open", rDrawable(R.drawable.icon_forward), 0,
						skin);
				listview[position].setAdapter(new FileMan_ListAdapter(
						FileMan.this, placeholder));
			}
		}

		// A tab that has never been loaded switches to "loading..." and is marked loaded, so the
		// placeholder code above stops replacing it; setPage fills in the real rows once the pager
		// is idle.
		public void onPageSelected(int nPage) {
			if ((Boolean) listview[nPage].getTag()) {
				FileMan_ListItem placeholder = new FileMan_ListItem(
						"loading...", null, -1, skin);
				listview[nPage].setAdapter(new FileMan_ListAdapter(
						FileMan.this, placeholder));
				listview[nPage].setTag(false);
			}
		}
	};

	protected AdapterView.OnItemClickListener list_OnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			// Clicks are ignored while Mtd.BUSY is set, for instance during a listing while list
			// is being rebuilt.
			if (!Mtd.BUSY) {
				if (position != -1) {

					/* fileinfo */
					String[] info = list[position].split(";");
					// Record fields used here: 0 is the path, 1 the type ("d" folder, "-" file,
					// "l" link), and for links 8 is the target.
					String file = info[0];
					String type = info[1];
					String filelc = file.toLowerCase();

					// On FTP only folders can be opened; clicking a remote file does nothing.
					if (file.startsWith("[FTP]")) {
						if (type.equals("d"))
							setDir(file, false);
					} else {
						/* inside a apk */
						if (filelc.contains(".apk/")) {
							// Inside an apk only folder entries (ending in "/") open, and files
							// return at once. The type "d" branch further down calls setDir again
							// with the same path, which returns early because the first call
							// already set Mtd.BUSY.
							if (!filelc.endsWith("/"))
								return;
							else
								setDir(file, false);
						}

						/* zip/apk navigation */
						if (filelc.contains(".zip")) {
							// Inside a zip, folder entries open as folders and files do nothing. A
							// .zip file whose parent path has no .zip opens as an archive folder
							// by appending a separator, e.g. /sdcard/a.zip becomes /sdcard/a.zip/.
							// A .zip stored inside another zip is not opened.
							if (filelc.endsWith("/"))
								setDir(file, false);
							else if (filelc.endsWith(".zip")
									&& !Mtd.pathOnly(filelc).contains(".zip"))
								setDir(Mtd.addSeparator(file), false);

						} else {
							/* follow link */
							if (type.equals("l") && info.length > 7) {
								// A link is followed by asking Mtd.getFileType about its target.
								// If the target is a folder it is opened, and this tab's row and
								// history are cleared, since the target can be anywhere in the
								// tree.
								type = Mtd.getFileType(info[8]);
								if (type.equals("d")) {
									file = info[8] + "/";
									cpos[page] = 0;
									ppos.get(page).clear();
								}
							}
							/* do something */
							if (type.equals("d"))
								setDir(file, false);
							else if (type.equals("-")) {
								/* file execution */
								Intent intent = new Intent(Intent.ACTION_VIEW);
								String mime = Mtd.getMimeGroup(file);

								if (mime == "")
									intent.setData(Uri.parse("file://" + file));
								else
									intent.setDataAndType(Uri
											.parse("file://" + file), mime);

								// The intent is sent only if some activity can handle it, so a
								// file with no viewer is silently ignored rather than failing in
								// startActivity.
								List<ResolveInfo> list = getPackageManager()
										.queryIntentActivities(intent, 0);
								if (list.size() > 0) {
									startActivity(intent);
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * A long click opens the item menu, except for entries inside a .zip or .apk, which have no
	 * actions.
	 */
	protected AdapterView.OnItemLongClickListener list_OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> av, View view,
				int position, long id) {

			if (!Mtd.BUSY) {
				if (position != -1) {
					String item = list[position];
					// The path before the first ';' is lowercased only for the archive test; the
					// full record goes to showItemContextMenu.
					String path = item.substring(0, item.indexOf(";"))
							.toLowerCase();
					if (!path.contains(".zip/") && !path.contains(".apk/"))
						showItemContextMenu(item);
				}
			}

			return false;
		}
	};

	/**
	 * Switches the active tab. It waits for any running listing, marks Mtd.BUSY, clears the old
	 * tab's checks and remembers its scroll row. It then persists the new tab and its folder,
	 * redraws the tabs and command icons, and calls showFiles, whose handler clears Mtd.BUSY once
	 * the rows are in place.
	 */
	public void setPage(int nPage) {

		stopLoadingAndJoin();
		Mtd.BUSY = true;

		// unselect and the cpos save both act on the old tab, so they must run before page is
		// reassigned.
		unselect();
		cpos[page] = listview[page].getFirstVisiblePosition();
		page = nPage;

		pref.edit().putInt(ATFM_CNT_PAGE, page).commit();
		dir = (page == 0) ? dir0 : (page == 1) ? dir1 : (page == 2) ? dir2
				: dir3;
		boolean isFtp = dir.startsWith("[FTP]");
		boolean isArc = dir.toLowerCase().contains(".zip")
			|| dir.toLowerCase().contains(".apk");

		switch (page) {

		case 0:
			// Only local folders are persisted, so an FTP or archive path never becomes a starting
			// folder.
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG0, dir0).commit();
			btnpg0.setText(Mtd.nameOnly(dir, 8));
			btnpg0.setBackgroundResource(tab_sel_id);
			btnpg1.setBackgroundResource(tab_bkg_id);
			btnpg2.setBackgroundResource(tab_bkg_id);
			btnpg3.setBackgroundResource(tab_bkg_id);
			break;

		case 1:
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG1, dir1).commit();
			btnpg1.setText(Mtd.nameOnly(dir, 8));
			btnpg0.setBackgroundResource(tab_bkg_id);
			btnpg1.setBackgroundResource(tab_sel_id);
			btnpg2.setBackgroundResource(tab_bkg_id);
			btnpg3.setBackgroundResource(tab_bkg_id);

			break;

		case 2:
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG2, dir2).commit();
			btnpg2.setText(Mtd.nameOnly(dir, 8));
			btnpg0.setBackgroundResource(tab_bkg_id);
			btnpg1.setBackgroundResource(tab_bkg_id);
			btnpg2.setBackgroundResource(tab_sel_id);
			btnpg3.setBackgroundResource(tab_bkg_id);

			break;

		case 3:
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG3, dir3).commit();
			btnpg3.setText(Mtd.nameOnly(dir, 8));
			btnpg0.setBackgroundResource(tab_bkg_id);
			btnpg1.setBackgroundResource(tab_bkg_id);
			btnpg2.setBackgroundResource(tab_bkg_id);
			btnpg3.setBackgroundResource(tab_sel_id);

			break;
		}

		btncm2.setBackgroundResource((isArc) ? R.drawable.btn_cut_disabled
				: R.drawable.btn_cut);
		btncm3.setBackgroundResource((isArc) ? R.drawable.btn_paste_disabled
				: R.drawable.btn_paste);
		btncm4.setBackgroundResource((isArc) ? R.drawable.btn_del_disabled
				: R.drawable.btn_del);
		btncm5.setBackgroundResource((isArc) ? R.drawable.btn_new_disabled
				: R.drawable.btn_new);

		showFiles(dir);
	}

	/**
	 * Points the active tab at nDir and lists it. The call is ignored while Mtd.BUSY is set and
	 * leaves cpos and ppos alone, so callers adjust those first (setDir(nDir, backward) or
	 * onActivityResult). Mtd.BUSY stays set until showFiles finishes.
	 */
	public void setDir(String nDir) {
		if (Mtd.BUSY)
			return;
		Mtd.BUSY = true;
		dir = nDir;
		boolean isFtp = dir.startsWith("[FTP]");

		boolean isArc = nDir.toLowerCase().contains(".zip")
			|| nDir.toLowerCase().contains(".apk");
		if (isArc) {
			btncm2.setBackgroundResource(R.drawable.btn_cut_disabled);
			btncm3.setBackgroundResource(R.drawable.btn_paste_disabled);
			btncm4.setBackgroundResource(R.drawable.btn_del_disabled);
			btncm5.setBackgroundResource(R.drawable.btn_new_disabled);
		} else {
			btncm2.setBackgroundResource(R.drawable.btn_cut);
			btncm3.setBackgroundResource(R.drawable.btn_paste);
			btncm4.setBackgroundResource(R.drawable.btn_del);
			btncm5.setBackgroundResource(R.drawable.btn_new);
		}

		// The new folder goes into the active tab's field and its label, and for local folders
		// only into its ATFM_DIR_PAG key.
		switch (page) {
		case 0:
			dir0 = dir;
			btnpg0.setText(Mtd.nameOnly(dir, 8));
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG0, dir0).commit();
			break;
		case 1:
			dir1 = dir;
			btnpg1.setText(Mtd.nameOnly(dir, 8));
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG1, dir1).commit();

			break;
		case 2:
			dir2 = dir;
			btnpg2.setText(Mtd.nameOnly(dir, 8));
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG2, dir2).commit();

			break;
		case 3:
			dir3 = dir;
			btnpg3.setText(Mtd.nameOnly(dir, 8));
			if (!isArc && !isFtp)
				pref.edit().putString(ATFM_DIR_PAG3, dir3).commit();
			break;
		}

		showFiles(dir);
	}

	/**
	 * Keeps the tab's scroll history when the folder actually changes. Going back pops the saved
	 * row (0 if the stack is empty); going forward pushes the current first visible row and starts
	 * the new folder at the top. Example: at row 30 of /sdcard/, opening /sdcard/DCIM/ pushes 30,
	 * and Back later pops 30 so /sdcard/ reopens there. The history is updated even if
	 * setDir(nDir) then returns because Mtd.BUSY is set.
	 */
	public void setDir(String nDir, boolean backward) {
		if (!nDir.equals(dir)) {
			if (backward)
				cpos[page] = (ppos.get(page).isEmpty()) ? 0 : ppos.get(page)
						.pop();
			else {
				cpos[page] = 0;
				ppos.get(page).push(listview[page].getFirstVisiblePosition());
			}
		}
		setDir(nDir);
	}

	/**
	 * Lists dir for the active tab in two halves. A worker thread reads and sorts the records,
	 * builds the rows and preloads icons for the first screen; a Handler applies the result on the
	 * UI thread. Handler codes: 0 shows the spinner and moves the pager to page, 1 installs the
	 * rows, 3 does the same with an empty list and then shows the FTP error. isLoading is set
	 * before the thread starts, so stopLoadingAndJoin sees it at once.
	 */
	public void showFiles(final String dir) {
		isLoading = true;

		// itemsList ends up as folders and links in listing order, followed by all files from
		// tempList. list is rebuilt in the same order from fileList and fileOnly, which keeps row
		// i aligned with list[i].
		final List<FileMan_ListItem> itemsList = new ArrayList<FileMan_ListItem>();
		final List<FileMan_ListItem> tempList = new ArrayList<FileMan_ListItem>();
		/* first round */
		final Handler handler = new Handler() {
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {

				if (msg.what == 0) {
					setTitle(((dir.equals("/")) ? dir : dir.substring(0,
							dir.length() - 1)) + "  [...]");
					setProgressBarIndeterminateVisibility(true);
					// setCurrentItem without animation keeps the pager on page when the change
					// came from a tab button or setPage rather than a swipe.
					pgView.setCurrentItem(page, false);
				}

				// Codes 1 and 3 both install the rows and show "[count]" in the title. After an
				// FTP failure list is empty, so the tab empties and shows "[0]" before the error
				// dialog.
				if (msg.what >= 1) {
					setTitle(((dir.equals("/")) ? dir : dir.substring(0,
							dir.length() - 1)) + "  [" + list.length + "]");
					FileMan_ListAdapter adapter = new FileMan_ListAdapter(
							FileMan.this, itemsList);
					listview[page].setAdapter(adapter);

					// Any other tab showing the same folder gets the same adapter object and is
					// marked loaded, so both tabs show the same rows and the same check marks.
					if (dir.equals(dir0) && page != 0) {
						listview[0].setAdapter(adapter);
						listview[0].setTag(false);
					}
					if (dir.equals(dir1) && page != 1) {
						listview[1].setAdapter(adapter);
						listview[1].setTag(false);
					}
					if (dir.equals(dir2) && page != 2) {
						listview[2].setAdapter(adapter);
						listview[2].setTag(false);
					}
					if (dir.equals(dir3) && page != 3) {
						listview[3].setAdapter(adapter);
						listview[3].setTag(false);
					}

					// All four tabs return to their saved rows, not only the active one, because
					// the shared adapters above may have replaced their contents.
					listview[0].setSelection(cpos[0]);
					listview[1].setSelection(cpos[1]);
					listview[2].setSelection(cpos[2]);
					listview[3].setSelection(cpos[3]);

					setProgressBarIndeterminateVisibility(false);
					pgAdapter.notifyDataSetChanged();
					// Mtd.BUSY is cleared here on completion; a stopped worker clears it itself
					// and never sends code 1.
					Mtd.BUSY = false;

					if (msg.what == 3) {
						showMessageDialog((String) msg.obj, "FTP manager",
								null);
					}
				}
			}
		};

		// listing and initial UI set (async page)
		Thread t = new Thread() {
			public void run() {

				handler.sendEmptyMessage(0);
				// Mtd.ftpReconnect returns an empty string on success and an error text otherwise.
				// On failure the worker publishes an empty list, drops isLoading and reports with
				// code 3.
				if (dir.startsWith("[FTP]")) {
					String msg = Mtd.ftpReconnect();
					if (msg.length() > 0) {
						list = new String[0];
						isLoading = false;
						Message.obtain(handler, 3, msg).sendToTarget();
						return;
					}
				}

				/* fast browse inside a zip or apk archive or show dir */
				boolean isArc = (dir.toLowerCase().contains(".zip/") || dir.toLowerCase().contains(".apk/"));
				// Only paths inside an archive (".zip/" or ".apk/") use Mtd.browseZip; its entries
				// are bare paths, which the loop below turns into full records.
				if (isArc)
					list = Mtd.browseZip(dir);
				else
					list = Mtd.getFileListDetailed(dir, "*", null);
				
				
				/* to sort and group stuff */
				List<String> fileList = new ArrayList<String>();
				List<String> fileOnly = new ArrayList<String>();
				String fileInfo;
				String fileType, filePath, fileName, fileSize;
				Drawable foldIcon = rDrawable(R.drawable.icon_folder);
				Drawable linkIcon = rDrawable(R.drawable.icon_symlink);
				Drawable fileIcon = rDrawable(R.drawable.icon_file);
				PackageManager pm = getPackageManager();
				int split;
				String ext;

				// stopLoading is checked once per record, so a stop request ends the loop at the
				// next entry.
				for (String item : list) {
					if (stopLoading)
						break;
					if (isArc) {
						// The archive kind is whichever of .zip and .apk appears first in the
						// path, e.g. /sdcard/app.apk/assets/b.zip/ counts as "apk".
						int pZip = item.toLowerCase().indexOf(".zip");
						int pApk = item.toLowerCase().indexOf(".apk");
						if ((pZip > 0 && pApk < 0)
								|| (pZip > 0 && pApk > 0 && pZip < pApk))
							ext = "zip";
						else
							ext = "apk";

						// An archive entry becomes a record shaped like a local one,
						// path;type;[ext] inner path;;;;;name;, so fields 0, 1, 2, 5 and 7 exist.
						// Example: /sdcard/a.zip/img/x.png gets type "-" and field 2 "[zip]
						// /img/x.png", since the substring starts at the slash after ".zip".
						item += ";"
								+ ((item.endsWith("/")) ? "d" : "-")
								+ ";["
								+ ext
								+ "] "
								+ item.substring(item.indexOf("." +
												  ext + "/") + 4)
								+ ";;;;;"
								+ Mtd.nameOnly(item) + ";";
					}

					String[] info = item.split(";");
					filePath = info[0];
					fileType = info[1];
					// Local records get a "mode: " prefix on the permission string; archive
					// records already carry their "[zip] ..." text.
					fileInfo = (!isArc) ? "mode: " + info[2] : info[2];
					fileName = info[7];
					fileSize = info[5];

					// A folder record's path gets a trailing slash if it lacks one, because later
					// code tells folders apart by endsWith("/").
					if (fileType.equals("d")) {
						if (!filePath.endsWith("/"))
							item = filePath + "/"
									+ item.substring(item.indexOf(";"));
						fileList.add(item);
						FileMan_ListItem li = new FileMan_ListItem(fileName,
								fileInfo, foldIcon, 0, false, skin);
						// thumbSet(true) marks the row as needing no icon work from the preload
						// loop or from loadThumbs.
						li.thumbSet(true);
						itemsList.add(li);
					}

					else if (fileType.equals("l")) {
						// Links are grouped with folders in fileList, so they also appear before
						// plain files.
						fileList.add(item);
						FileMan_ListItem li = new FileMan_ListItem(fileName,
								fileInfo, linkIcon, 1, false, skin);
						li.thumbSet(true);
						itemsList.add(li);
					}

					else {
						// A size that does not parse as a number is left out of the line, and
						// archive entries never get one.
						if (!isArc) {
							try {
								fileInfo += "    size: "
										+ Mtd.readableSize(Long
												.parseLong(fileSize), false);
							} catch (Exception e) {
							}
						}
						fileOnly.add(item);

						// The extension comes from the last dot of the shown name; a dot at
						// position 0, as in ".nomedia", gives no extension.
						split = fileName.lastIndexOf('.');
						if (split > 0)
							ext = fileName.substring(split).toLowerCase();
						else
							ext = "";

						if (ext.length() <= 0) {

							FileMan_ListItem li = new FileMan_ListItem(
									fileName, fileInfo, fileIcon, 2, false, skin);
							li.thumbSet(true);
							tempList.add(li);

						} else if (ext.equals(".zip")) {
							FileMan_ListItem li = new FileMan_ListItem(
									fileName, fileInfo,
									rDrawable(R.drawable.icon_zip), 2, false,
									skin);
							li.thumbSet(true);
							tempList.add(li);
						} else {
							// The icon of the first activity that can view the file stands in for
							// a file-type icon; with no such activity the generic file icon is
							// used.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("file://"
									+ filePath), Mtd.getMimeGroup(filePath));
							List<ResolveInfo> list = pm.queryIntentActivities(
									intent, 0);
							FileMan_ListItem li = new FileMan_ListItem(
									fileName, fileInfo, (list.size() > 0) ? list
											.get(0).loadIcon(pm) : fileIcon, 2,
									false, skin);
							// Only local files whose extension occurs in ".apk.png.gif.jpg.bmp"
							// are left unmarked, so their real icon or thumbnail is loaded later.
							li.thumbSet(isArc || !".apk.png.gif.jpg.bmp".contains(ext));
							tempList.add(li);
						}
					}
				}

				// Plain files go after the folders and links, and list is replaced by the
				// reordered records so its indexes match the rows.
				for (String item : fileOnly)
					fileList.add(item);
				for (FileMan_ListItem item : tempList)
					itemsList.add(item);
				list = fileList.toArray(new String[0]);

				/* refresh visible icons */
				int pos = cpos[page];
				// Preloads icons for about one screen of rows from the saved position: the view
				// height divided by a 42 dp row height. Example: a height of 800 px at density 2
				// gives 800 / 84 = 9 rows, so rows pos to pos + 8; last is capped at the item
				// count.
				int last = pos
						+ listview[page].getHeight()
						/ (int) (42 * getResources().getDisplayMetrics().density);
				if (last > itemsList.size())
					last = itemsList.size();

				FileMan_ListItem item;
				// Same icon logic as loadThumbs, applied before the rows are shown so the first
				// screen already has its icons.
				while (pos < last && !stopLoading) {
					item = itemsList.get(pos);
					if (!item.isThumbSet()) {
						filePath = list[pos].substring(0,
								list[pos].indexOf(";"));
						split = filePath.lastIndexOf('.');
						if (split > 0)
							ext = filePath.substring(split).toLowerCase();
						else
							ext = "";

						// For an uninstalled apk, pointing sourceDir and publicSourceDir at the
						// archive lets loadIcon read the icon from that file. A failure, such as
						// an apk that cannot be parsed, leaves the default icon, and
						// thumbSet(true) below stops it from being tried again.
						if (".apk".equals(ext)) {
							try {
								PackageInfo pi = pm.getPackageArchiveInfo(
										filePath, 0);
								ApplicationInfo ai = pi.applicationInfo;
								ai.publicSourceDir = filePath;
								ai.sourceDir = filePath;
								item.setIcon(ai.loadIcon(pm));
							} catch (Exception e) {
							}
						} else if (".png.gif.jpg.bmp".contains(ext)) 
							item.setIcon(loadThumb(filePath));
						item.thumbSet(true);
					}
					pos++;
				}

				// terminated
				if (stopLoading) {
					// A stopped load sends no message, so the previous rows stay on screen.
					// Mtd.BUSY is cleared here because the handler will not do it.
					Mtd.BUSY = false;
				} else {
					handler.sendEmptyMessage(1);
				}
				// Both flags drop only after the result is handed off, which is what
				// stopLoadingAndJoin waits for.
				stopLoading = false;
				isLoading = false;
			}
		};
		t.start();
	}

	/**
	 * Variant used after file actions: with remCurrentPosition true, the tab reopens at its
	 * current scroll row instead of the row saved in cpos.
	 */
	public void showFiles(String dir, boolean remCurrentPosition) {
		if (remCurrentPosition)
			cpos[page] = listview[page].getFirstVisiblePosition();
		showFiles(dir);
	}

	/* second round */
	private void loadThumbs() {
		// Fills icons for rows that came into view after the first listing. It is skipped while
		// Mtd.BUSY is set, and its loop stops as soon as Mtd.BUSY or stopLoading becomes true, so
		// a new listing wins over icon loading.
		if (Mtd.BUSY)
			return;
		final Handler handler = new Handler() {
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {
				if (msg.what == 1)
					listview[page].invalidateViews();
			}
		};

		Thread t = new Thread() {
			public void run() {

				PackageManager pm = getPackageManager();
				// The range is the visible rows, widened toward the old position when the list
				// moved less than a screen since cpos was last saved.
				int pos = listview[page].getFirstVisiblePosition();
				int last = listview[page].getLastVisiblePosition();
				// Example with pos 10 and last 18 (a span of 8). An old position of 12 gives gap 2
				// and extends last to 20. An old position of 8 gives gap -2 and starts at 8. An
				// old position of 30 gives gap 20, wider than the span, and changes nothing. cpos
				// then records the current first row.
				int gap = cpos[page] - pos;
				cpos[page] = pos;
				if (Math.abs(gap) < last - pos) {
					if (gap < 0)
						pos += gap;
					else if (gap > 0)
						last += gap;
				}

				FileMan_ListItem item;
				String filePath, ext;
				int split;
				while (!Mtd.BUSY && !stopLoading && pos <= last) {
					// Each row is guarded on its own, so a row missing from the adapter or from
					// list is skipped without ending the loop.
					try {
						item = (FileMan_ListItem) listview[page]
								.getItemAtPosition(pos);
						if (!item.isThumbSet()) {
							filePath = list[pos].substring(0, list[pos]
									.indexOf(";"));

							split = filePath.lastIndexOf('.');
							if (split > 0)
								ext = filePath.substring(split).toLowerCase();
							else
								ext = "";

							if (".apk".equals(ext)) {
								try {
									PackageInfo pi = pm.getPackageArchiveInfo(
											filePath, 0);
									ApplicationInfo ai = pi.applicationInfo;
									ai.publicSourceDir = filePath;
									ai.sourceDir = filePath;
									item.setIcon(ai.loadIcon(pm));
								} catch (Exception e) {
								}
							} else if (".png.gif.jpg.bmp".contains(ext)) 
								item.setIcon(loadThumb(filePath));
							item.thumbSet(true);
						}
					} catch (Exception e) {
					}
					pos++;
				}

				// The redraw goes through the handler because only the UI thread may invalidate
				// the list views.
				if (!stopLoading)
					handler.sendEmptyMessage(1);
			}
		};
		t.start();

	}

	/**
	 * Decodes an image file into a small thumbnail in two passes: the first reads only the size,
	 * the second decodes with a power-of-two inSampleSize. The factor doubles while halving both
	 * sides would still leave them above 42 px. Example: 400 x 300 halves to 200 x 150 (scale 2)
	 * and then 100 x 75 (scale 4), and stops because 37 is at most 42, so the bitmap decodes at
	 * about 100 x 75. Any error returns null.
	 */
	private BitmapDrawable loadThumb(String filePath) {

		BitmapDrawable drawable = null;
		int W = 42;
		int H = 42;

		File f = new File(filePath);

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory
					.decodeStream(in, null, opt);
			in.close();

			int width = opt.outWidth;
			int height = opt.outHeight;
			int scale = 1;
			while (true) {
				if (width / 2 <= W || height / 2 <= H)
					break;
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			opt = new BitmapFactory.Options();
			opt.inSampleSize = scale;
			in = new FileInputStream(f);
			drawable = new BitmapDrawable(
					BitmapFactory.decodeStream(
							in, null, opt));
			in.close();

		} catch (Exception e) {
		}

		return drawable;
	}

	// *****************************************************************************************************************************
	// CONTEXT MENU ACTIONS
	// -----------------------------------------------------------------------------------------------------------------------------

	public int[] getCheckedItemPositions(ListView listview) {
		// Reads the check flag kept in each FileMan_ListItem rather than the ListView's own choice
		// state. It returns the checked row indexes in ascending order, or an empty array when
		// nothing is checked.
		List<Integer> checks = new ArrayList<Integer>();
		int i;
		int size = listview.getCount();
		for (i = 0; i < size; i++) {
			FileMan_ListItem item = (FileMan_ListItem) listview
					.getItemAtPosition(i);
			if (item.getCheck())
				checks.add(i);
		}

		size = checks.size();
		int[] positions = new int[size];
		for (i = 0; i < size; i++)
			positions[i] = checks.get(i);

		return positions;
	}

	/**
	 * Toggles copy mode. Pressing it while copy mode is active empties the clipboard. Otherwise
	 * the checked rows' paths go into cBoard, btncm1 shows their count and btncm2's cut count is
	 * cleared. cBoard is emptied first in either case.
	 */
	public void cm1Exec() {
		if (Mtd.BUSY)
			return;

		cBoard.clear();
		if (cAction == 1) {
			cAction = -1;
			btncm1.setText("");
		} else {
			int[] ps = getCheckedItemPositions(listview[page]);
			if (ps.length != 0) {
				cAction = 1;
				for (int p : ps)
					cBoard.add(list[p].substring(0, list[p].indexOf(";")));
				btncm1.setText("" + ps.length);
				btncm2.setText("");
			}
		}
	}

	/**
	 * Same as cm1Exec for move mode: cAction becomes 2, btncm2 shows the count and btncm1 is
	 * cleared.
	 */
	public void cm2Exec() {
		if (Mtd.BUSY)
			return;

		cBoard.clear();
		if (cAction == 2) {
			cAction = -1;
			btncm2.setText("");
		} else {
			int[] ps = getCheckedItemPositions(listview[page]);
			if (ps.length != 0) {
				cAction = 2;
				for (int p : ps)
					cBoard.add(list[p].substring(0, list[p].indexOf(";")));
				btncm1.setText("");
				btncm2.setText("" + ps.length);
			}
		}
	}

	/**
	 * Pastes the clipboard into the current folder. It is an upload when the current folder is on
	 * FTP and a download when the first clipboard entry is; FTP to FTP is refused. Conflicts are
	 * checked before anything runs: sources already in this folder, or clashing folder names,
	 * cancel the paste, and clashing file names ask whether to overwrite. Without conflicts a copy
	 * starts at once, while a move asks for confirmation.
	 */
	public void cm3Exec() {

		if (Mtd.BUSY)
			return;
		if (cAction == -1)
			return;
		boolean isUpl = dir.startsWith("[FTP]");
		boolean isDwl = cBoard.get(0).startsWith("[FTP]");
		boolean isFtp = isUpl || isDwl;
		if (isUpl && isDwl) {
			showMessageDialog(rString(R.string.fm_ftp_nocp), "FTP manager",
					null);
			return;
		}

		// check destination, target paths & overwrite
		String mDest = "";
		// Builds newline-separated name lists for each kind of conflict. Local destinations are
		// tested with File.exists, FTP ones with Mtd.ftpGetFile.
		String mDir = "";
		String mFile = "";
		String name;
		String[] sources = cBoard.toArray(new String[0]);
		boolean isDir;
		for (String src : sources) {

			name = Mtd.nameOnly(src);
			isDir = src.endsWith("/");

			// Pasting into the folder a source comes from is reported rather than copied; this
			// check is skipped for FTP transfers.
			if (!isFtp && Mtd.pathOnly(src).equals(dir))
				mDest += "\n" + name;
			if (!isUpl && new File(dir + name).exists()) {
				if (isDir)
					mDir += "\n" + name;
				else
					mFile += "\n" + name;
			}
			if (isUpl && Mtd.ftpGetFile(dir + name) != null) {
				if (isDir)
					mDir += "\n" + name;
				else
					mFile += "\n" + name;
			}
		}

		if (mDest.length() > 0)
			showMessageDialog(rString(R.string.fm_src_dest) + mDest,
					((cAction == 2) ? rString(R.string.fm_dlg_move)
							: rString(R.string.fm_dlg_copy)) + " "
							+ rString(R.string.str_canceld), null);

		else if (mDir.length() > 0)
			showMessageDialog(rString(R.string.fm_dir_exst) + mDir,
					((cAction == 2) ? rString(R.string.fm_dlg_move)
							: rString(R.string.fm_dlg_copy)) + " "
							+ rString(R.string.str_canceld), null);

		else if (mFile.length() > 0) {

			// Confirming the overwrite runs the same doMove or doCopy as the no-conflict path
			// below.
			CustomDialog dialog = new CustomDialog(this, 1);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(rString(R.string.str_warning));
			dialog.setMessage(rString(R.string.fm_ovr_exst) + mFile);
			dialog.setButton1(rString(R.string.str_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            if (cAction == 2) doMove();
                            else              doCopy();
						}
					});
			dialog.setButton2(rString(R.string.str_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.setCancelable(false);
			dialog.show();

		}

		else {
            // Copies start without a prompt. A move lists every item as [DIR] or [File] plus a
            // name of up to 20 characters and waits for confirmation.
            if (cAction == 1) doCopy();
            if (cAction == 2) {

			String message = "";
			for (String c : cBoard)
				message += (c.endsWith("/") ? "[DIR]  " : "[File]  ")
						+ Mtd.nameOnly(c, 20) + "\n";

			CustomDialog dialog = new CustomDialog(this, 1);
			dialog.setIcon(R.drawable.icon_cut);
			dialog.setTitle(rString(R.string.fm_dlg_move));
			dialog.setMessage(message.trim());

			dialog.setButton1(rString(R.string.str_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            doMove();
						}
					});
			dialog.setButton2(rString(R.string.str_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		}
		}
	}

    /**
     * Runs a confirmed copy when copy mode is active. The mode and button counts reset at once,
     * while cBoard keeps the sources for the worker. Archive entries (the first path contains
     * ".zip/" or ".apk/") are extracted with Mtd.extractFromZip; everything else, FTP uploads and
     * downloads included, goes through Mtd.copy. Mtd.BUSY stays set until the handler relists the
     * folder or reports an error.
     */
    public void doCopy() {
        if (cAction == 1) {
			Mtd.BUSY = true;
			cAction = -1;
			btncm1.setText("");
			btncm2.setText("");
			boolean isUpl = dir.startsWith("[FTP]");
			boolean isDwl = cBoard.get(0).startsWith("[FTP]");
			boolean isArc = cBoard.get(0).toLowerCase().contains(".zip/")
					|| cBoard.get(0).toLowerCase().contains(".apk/");
					
			
			if (!isArc) {
				// custom progress dialog
				final CustomProgress dialog = new CustomProgress(this, 1);
				dialog.setIcon((isUpl) ? R.drawable.icon_upl
									: (isDwl) ? R.drawable.icon_dwl
											: R.drawable.icon_copy);
				dialog.setTitle((isUpl) ? rString(R.string.fm_dlg_upld)
						: (isDwl) ? rString(R.string.fm_dlg_dwld)
								: rString(R.string.fm_dlg_cpy2));
				dialog.setMessage(rString(R.string.str_prepare));
				// Stop sets Mtd.stopCopy and clears Mtd.BUSY right away, without waiting for the
				// worker to end.
				dialog.setButton(rString(R.string.str_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Mtd.stopCopy = true;
								Mtd.BUSY = false;
							}
						});
				dialog.setCancelable(false);
				dialog.show();

				// to refresh dialog message and progress bar then reset stuff
				final Handler handler = new Handler() {
					// Code 0 carries the current item in obj and a counter in arg1 and arg2, shown
					// as "arg1/arg2". Code 1 ends the copy and relists the folder, and code 3
					// reports an FTP error. restoreDirFS pairs with the remountDirFS in the
					// worker, which uploads skip.
					public void handleMessage(Message msg) {
						if (msg.what == 0) {
							dialog.setMessage((String) msg.obj);
							dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
						}
						if (msg.what == 1) {
							if (!isUpl) Mtd.restoreDirFS();
							dialog.dismiss();
							showFiles(dir, true);
						}
						if (msg.what == 3) {
							if (!isUpl) Mtd.restoreDirFS();
							dialog.dismiss();
							Mtd.BUSY = false;
							showMessageDialog((String) msg.obj,
									"FTP manager", null);
						}
					}
				};

				Thread t = new Thread() {
					public void run() {
						String[] args = cBoard.toArray(new String[0]);
						// The local destination is remounted read-write before anything is
						// written. FTP transfers reconnect first and stop with code 3 if that
						// fails.
						if (!isUpl)
							Mtd.remountDirFS(dir, "rw");

						if (isUpl || isDwl) {
							String msg = Mtd.ftpReconnect();
							if (msg.length() > 0) {
								Message.obtain(handler, 3, msg).sendToTarget();
								return;
							}
						}
						Mtd.copy(args, dir, handler);
					}
				};
				t.start();
			}

			if (isArc) {
				// arc progress dialog
				final CustomProgress dialog = new CustomProgress(this, 1);
				dialog.setIcon(R.drawable.icon_pack);
				dialog.setTitle(rString(R.string.fm_dlg_extr));
				dialog.setMessage(rString(R.string.str_prepare));
				dialog.setButton(rString(R.string.str_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Mtd.stopZip = true;
								Mtd.BUSY = false;
							}
						});
				dialog.setCancelable(false);
				dialog.show();

				// to refresh dialog message and progress bar then reset stuff
				final Handler handler = new Handler() {
					// Code 2 carries the reason extraction stopped. Unlike code 1, it clears
					// Mtd.BUSY itself because no listing follows.
					public void handleMessage(Message msg) {
						if (msg.what == 0)
							dialog.setMessage((String) msg.obj);
						if (msg.what == 1) {
							Mtd.restoreDirFS();
							dialog.dismiss();
							showFiles(dir, true);
						}
						if (msg.what == 2) {
							Mtd.restoreDirFS();
							dialog.dismiss();
							Mtd.BUSY = false;
							showMessageDialog((String) msg.obj, "Unzip "
									+ rString(R.string.str_canceld), null);
						}
					}
				};

				Thread t = new Thread() {
					public void run() {
						Mtd.remountDirFS(dir, "rw");
						Mtd.extractFromZip(cBoard.toArray(new String[0]), dir,
								handler);
					}
				};
				t.start();
			}
		}
	}

    /**
     * Runs a confirmed move when move mode is active. Local moves run one mv per item through
     * Mtd.exec and send a progress line per item. FTP moves copy with Mtd.copy and delete the
     * sources only after the copy reports code 1.
     */
    public void doMove() {
        if (cAction == 2) {
			Mtd.BUSY = true;
			cAction = -1;
			btncm1.setText("");
			btncm2.setText("");
			// stopDo is reset for each run, so an earlier Stop does not cancel this one.
			stopDo = false;
			boolean isUpl = dir.startsWith("[FTP]");
			boolean isDwl = cBoard.get(0).startsWith("[FTP]");
			boolean isFtp = isUpl || isDwl;

			// custom progress dialog
			final CustomProgress dialog = new CustomProgress(this, 1);
			dialog.setIcon(R.drawable.icon_cut);
			dialog.setTitle(rString(R.string.fm_dlg_mov2));
			dialog.setMessage(rString(R.string.str_prepare));
			dialog.setButton(rString(R.string.str_stop),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopDo = true;
							Mtd.stopCopy = true;
							Mtd.BUSY = false;
						}
					});
			dialog.setCancelable(false);
			dialog.show();

			// to refresh dialog message and progress bar then reset stuff
			final Handler h = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						dialog.setMessage((String) msg.obj);
						if (isFtp)
							dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
					}
					if (msg.what == 1) {
						// After an FTP copy the sources are removed: an upload deletes the local
						// files with rm -r, and a download deletes the remote ones with
						// Mtd.ftpDelete. Both run here on the UI thread before the dialog closes.
						if (isFtp) {
							dialog.setMessage(rString(R.string.fm_dlg_cmpl));
							if (isUpl)
								for (String path : cBoard)
									Mtd.exec(Mtd.cmdbb
											+ "rm -r " + shellQuote(path));
							if (isDwl)
								Mtd.ftpDelete(
										cBoard.toArray(new String[0]), null);
						}
						if (!isUpl)
							Mtd.restoreDirFS();
						dialog.dismiss();
						showFiles(dir, true);
					}
					if (msg.what == 3) {
						if (!isUpl)
							Mtd.restoreDirFS();
						dialog.dismiss();
						Mtd.BUSY = false;
						showMessageDialog((String) msg.obj,
								"FTP manager", null);
					}
				}
			};

			Thread t = new Thread() {
				public void run() {
					// The destination is remounted read-write unless it is on FTP.
					if (!isUpl)
						Mtd.remountDirFS(dir, "rw");
					if (!isFtp) {
						for (String path : cBoard) {
							if (stopDo)
								break;
							boolean isDir = path.endsWith("/");
							String name = (isDir ? "[DIR]  " : "[File]  ")
									+ Mtd.nameOnly(path, 20);
							String dest = dir + Mtd.nameOnly(path);
							Message.obtain(h, 0, name).sendToTarget();

							// A source at the root, or one whose parent starts with /system/, is
							// also remounted read-write when the destination lies outside that
							// area. Example: moving a file from /system/app/ into /sdcard/ sets
							// mount to true, because only the source starts with /system/.
							boolean mount = false;
							String srcdir;
							if (isDir)
								srcdir = path;
							else
								srcdir = Mtd.pathOnly(path);
							if (srcdir.equals("/"))
								mount = (dir.equals("/")) ? false : true;
							if (srcdir.startsWith("/system/"))
								mount = (dir.startsWith("/system/")) ? false
										: true;
							if (mount)
								Mtd.remountDirFS(srcdir, "rw");
							// Both paths are wrapped by shellQuote, so spaces or quotes in names
							// reach mv as single arguments.
							Mtd.exec(Mtd.cmdbb
									+ "mv " + shellQuote(path) + " " + shellQuote(dest));
							if (mount)
								Mtd.restoreDirFS();
						}
						// Code 1 is sent even after Stop, so the dialog always closes and the
						// folder is relisted.
						Message.obtain(h, 1, rString(R.string.str_done))
								.sendToTarget();

					} else {
						String msg = Mtd.ftpReconnect();
						if (msg.length() > 0)
							Message.obtain(h, 3, msg).sendToTarget();
						else
							Mtd.copy(cBoard.toArray(new String[0]), dir, h);
					}
				}
			};
		t.start();
            }
    }

	/**
	 * Asks before deleting the checked rows. The clipboard is cleared and btncm4 shows the count
	 * while the dialog is open. The row positions captured here become paths only when doDelete
	 * runs.
	 */
	public void cm4Exec() {
		if (Mtd.BUSY)
			return;

		// get selected items
		final int[] ps = getCheckedItemPositions(listview[page]);
		if (ps.length == 0)
			return;

		cBoard.clear();
		if (cAction == 1)
			btncm1.setText("");
		if (cAction == 2)
			btncm2.setText("");
		cAction = -1;
		btncm4.setText("" + ps.length);

		String message = "";
		String line, name;
		for (final int p : ps) {
			line = list[p].substring(0, list[p].indexOf(";"));
			name = (line.endsWith("/") ? "[DIR]  " : "[File]  ")
					+   Mtd.nameOnly(line, 20);
			message += name + "\n";
		}

		// dialog
		CustomDialog dialog = new CustomDialog(this, 1);

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(rString(R.string.fm_dlg_dele));
		dialog.setMessage(message.trim());
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doDelete(ps);
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btncm4.setText("");
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				btncm4.setText("");
			}
		});
		dialog.show();
	}

	/**
	 * Deletes the given rows. Paths are read from list at confirmation time, and the first path
	 * decides whether this is an FTP delete. Remote deletes go through Mtd.ftpDelete after a
	 * reconnect. Local deletes remount the folder read-write and run rm -r per path, reporting
	 * each name with code 0 and finishing with code 1.
	 */
	public void doDelete(int[] ps) {
		Mtd.BUSY = true;
		stopDo = false;
		btncm4.setText("");
		
		ArrayList<String> toDelete = new ArrayList<String>();
		for (int p : ps)
			toDelete.add(list[p].substring(0, list[p].indexOf(";")));

		// ps is never empty here, because cm4Exec returns before showing the dialog when nothing
		// is checked.
		final boolean isFtp = toDelete.get(0).startsWith("[FTP]");

		// custom progress dialog
		final CustomProgress dialog = new CustomProgress(this, 1);
		dialog.setIcon(R.drawable.icon_del);
		dialog.setTitle(rString(R.string.fm_dlg_del2));
		dialog.setMessage(rString(R.string.str_prepare));
		dialog.setCancelable(false);
		// Stop sets both the local and the FTP cancel flags and clears Mtd.BUSY immediately.
		dialog.setButton(rString(R.string.str_stop),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopDo = true;
						Mtd.stopFtpDel = true;
						Mtd.BUSY = false;
					}
				});
		dialog.show();

		// to refresh dialog message
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					dialog.setMessage((String) msg.obj);
				if (msg.what == 1) {
					if (!isFtp)
						Mtd.restoreDirFS();
					dialog.dismiss();
					showFiles(dir, true);
				}
				if (msg.what == 3) {
					if (!isFtp)
						Mtd.restoreDirFS();
					dialog.dismiss();
					Mtd.BUSY = false;						
					showMessageDialog((String) msg.obj, "FTP manager",
							null);
				}
			}
		};

		// multiple removal with progress feedback
		Thread t = new Thread() {

			public void run() {
				String name;
				if (isFtp) {
					String msg = Mtd.ftpReconnect();
					if (msg.length() > 0)
						Message.obtain(handler, 3, msg).sendToTarget();
					else
						Mtd.ftpDelete(toDelete.toArray(new String[0]),
								handler);
					return;
				}

				Mtd.remountDirFS(dir, "rw");
				for (String path : toDelete) {
					if (stopDo)
						break;

					name = (path.endsWith("/") ? "[DIR]  " : "[File]  ")
							+ Mtd.nameOnly(path, 20);
					Message.obtain(handler, 0, name).sendToTarget();

					Mtd.exec(Mtd.cmdbb
							+ "rm -r " + shellQuote(path));
				}
				Message.obtain(handler, 1, rString(R.string.str_done))
						.sendToTarget();
			}
		};
		t.start();
	}

	/**
	 * Creates a folder in the current directory. Mtd.BUSY is set before the dialog opens and every
	 * exit clears it: an empty name, Cancel, Back or a failed FTP reconnect clear it directly, and
	 * success clears it through showFiles.
	 */
	public void cm5Exec() {
		if (Mtd.BUSY)
			return;
		Mtd.BUSY = true;

		// new directory
		CustomDialog dialog = new CustomDialog(this, 3);
		dialog.setIcon(R.drawable.icon_folder);
		dialog.setTitle(rString(R.string.fm_dlg_mdir));
		dialog.setMessage(rString(R.string.fm_dlg_ndir));
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = ((CustomDialog) dialog).getTextbox()
								.trim();
						if (name.equals("")) {
							Mtd.BUSY = false;
							return;
						}
						// Local folders are made with a quoted mkdir after a read-write remount;
						// FTP folders with Mtd.ftpNewFolder after a reconnect.
						if (!dir.startsWith("[FTP]")) {
							if (name.length() > 0) {
								Mtd.remountDirFS(dir, "rw");
								Mtd.exec(Mtd.cmdbb
										+ "mkdir " + shellQuote(dir + name));
								Mtd.restoreDirFS();
							}
						} else {
							String msg = Mtd.ftpReconnect();
							if (msg.length() > 0) {
								showMessageDialog(msg, "FTP manager", null);
								Mtd.BUSY = false;
								return;
							}
							Mtd.ftpNewFolder(dir + name);
						}
						showFiles(dir, true);
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btncm4.setText("");
						Mtd.BUSY = false;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				btncm4.setText("");
				Mtd.BUSY = false;
			}
		});
		dialog.show();
	}

	public void cm6Exec() {
		if (Mtd.BUSY)
			return;
		showButtonContextMenu();
	}

	/**
	 * Shows the More menu. Local folders get eight entries. FTP and archive folders get six,
	 * without new file and search, so slots 3 to 5 mean different actions there and the switch
	 * below chooses by isFullMenu.
	 */
	protected void showButtonContextMenu() {

		boolean full = true;
		if (dir.startsWith("[FTP]") || dir.toLowerCase().contains(".zip") || dir.toLowerCase().contains(".apk"))
			full = false;

		// prepare icons
		int[] icons;
		if (full) {
			icons = new int[8];
			icons[0] = R.drawable.icon_menu_selectall;
			icons[1] = R.drawable.icon_menu_unselect;
			// Slot 2 connects when no FTP client exists and disconnects otherwise; its icon and
			// label are chosen the same way.
			icons[2] = (Mtd.client == null) ? R.drawable.icon_menu_ftp
					: R.drawable.icon_menu_close;
			icons[3] = R.drawable.icon_menu_newfile;
			icons[4] = R.drawable.icon_glass;
			icons[5] = R.drawable.icon_menu_info;
			icons[6] = R.drawable.icon_menu_folder;
			icons[7] = R.drawable.icon_menu_guide;

		} else {
			icons = new int[6];
			icons[0] = R.drawable.icon_menu_selectall;
			icons[1] = R.drawable.icon_menu_unselect;
			icons[2] = (Mtd.client == null) ? R.drawable.icon_menu_ftp
					: R.drawable.icon_menu_close;
			icons[3] = R.drawable.icon_menu_info;
			icons[4] = R.drawable.icon_menu_folder;
			icons[5] = R.drawable.icon_menu_guide;
		}

		// prepare entries
		String[] entries;
		if (full) {
			entries = new String[8];
			entries[0] = rString(R.string.str_aselect) + "\n";
			entries[1] = rString(R.string.str_dselect) + "\n";
			entries[2] = (Mtd.client == null) ? rString(R.string.fm_mnu_cftp)
					: rString(R.string.fm_mnu_xftp);
			entries[3] = rString(R.string.fm_mnu_fnew);
			entries[4] = rString(R.string.fm_dlg_fsrc) + "\n";
			entries[5] = rString(R.string.fm_mnu_sinf);
			entries[6] = rString(R.string.fm_dlg_sfld);
			entries[7] = rString(R.string.str_infoand);

		} else {
			entries = new String[6];
			entries[0] = rString(R.string.str_aselect) + "\n";
			entries[1] = rString(R.string.str_dselect) + "\n";
			entries[2] = (Mtd.client == null) ? rString(R.string.fm_mnu_cftp)
					: rString(R.string.fm_mnu_xftp);
			entries[3] = rString(R.string.fm_mnu_sinf);
			entries[4] = rString(R.string.fm_dlg_sfld);
			entries[5] = rString(R.string.str_infoand);
		}

		CustomMenu menu = new CustomMenu(this, entries.length);
		final boolean isFullMenu = full;
		menu.setSlots(icons, entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					selectAll();
					break;
				case 1:
					unselect();
					break;
				case 2:
					if (Mtd.client == null)
						connectToFTP();
					else
						disconnectFromFTP();
					break;
				case 3:
					if (isFullMenu)
						newTextFile();
					else
						storageInfo();
					break;
				case 4:
					if (isFullMenu)
						searchFile();
					else
						startingFolders();
					break;
				case 5:
					if (isFullMenu)
						storageInfo();
					else
						infoAndGuide();
					break;
				case 6:
					startingFolders();
					break;
				case 7:
					infoAndGuide();
					break;
				}
			}
		});

		menu.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		menu.show();
	}

	/**
	 * Sets the check flag on every row of the active tab's adapter and redraws; adapters shared
	 * with other tabs see the same flags.
	 */
	public void selectAll() {
		for (int i = 0; i < listview[page].getCount(); i++)
			((FileMan_ListItem) listview[page].getItemAtPosition(i))
					.setCheck(true);
		listview[page].invalidateViews();
	}

	/**
	 * Clears every check on the active tab; setPage calls it on the tab being left.
	 */
	public void unselect() {
		for (int i = 0; i < listview[page].getCount(); i++)
			((FileMan_ListItem) listview[page].getItemAtPosition(i))
					.setCheck(false);
		listview[page].invalidateViews();
	}

	/**
	 * Creates an empty file in the current folder and opens it in the PlainText editor. Mtd.BUSY
	 * is set before the dialog, and Cancel, Back, an empty name or the showFiles after creation
	 * clear it.
	 */
	public void newTextFile() {
		if (Mtd.BUSY)
			return;
		Mtd.BUSY = true;

		CustomDialog dialog = new CustomDialog(this, 3);
		dialog.setIcon(R.drawable.icon_file);
		dialog.setTitle(rString(R.string.fm_dlg_fnew));
		dialog.setMessage(rString(R.string.fm_dlg_nfle));
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = ((CustomDialog) dialog).getTextbox();
						if (name.equals("")) {
							Mtd.BUSY = false;
							return;
						}
						Mtd.remountDirFS(dir, "rw");
						// The shell redirection creates or truncates the target; cat of an empty
						// name writes nothing into it.
						Mtd.exec(Mtd.cmdbb +
								"cat \"\" > " + shellQuote(dir + name));
						// The editor is launched before the folder is relisted, and
						// onActivityResult relists again when the editor returns RESULT_OK.
						openAsText(dir + name);
						Mtd.restoreDirFS();
						showFiles(dir, true);
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.BUSY = false;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Mtd.BUSY = false;
			}
		});
		dialog.show();
	}

	/**
	 * Collects search settings and hands the search to AtfmLister. The settings are stored as
	 * three characters: position 0 is S or C from the mode box, 1 is Y or N from the case box, and
	 * 2 is the scope (C current folder, S external storage, A root). Example: "SYC" in /sdcard/
	 * searching for cat sends "search:S:Y:/sdcard/:cat". The chosen item comes back through
	 * onActivityResult.
	 */
	public void searchFile() {
		if (Mtd.BUSY)
			return;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View searchbox = inflater.inflate(R.layout.fileman_boxsearch,
				(ViewGroup) findViewById(R.id.fileman_boxsearchlayout));
		final RadioButton rbCurr = (RadioButton) searchbox
				.findViewById(R.id.fileman_rbsearchcurrent);
		final RadioButton rbCard = (RadioButton) searchbox
				.findViewById(R.id.fileman_rbsearchsdcard);
		final RadioButton rbAll = (RadioButton) searchbox
				.findViewById(R.id.fileman_rbsearchall);
		final CheckBox cbMode = (CheckBox) searchbox
				.findViewById(R.id.fileman_cbsearchmode);
		final CheckBox cbCase = (CheckBox) searchbox
				.findViewById(R.id.fileman_cbsearchcase);
		final EditText etTarget = (EditText) searchbox
				.findViewById(R.id.fileman_etsearch);

		// The three radio buttons are kept exclusive by hand: checking one unchecks the others,
		// and the resulting unchecked callbacks do nothing.
		OnCheckedChangeListener rb_OnCheckedChangeListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton rb, boolean isChecked) {
				if (isChecked) {
					if (rb.equals(rbCurr)) {
						rbCard.setChecked(!isChecked);
						rbAll.setChecked(!isChecked);
					} else if (rb.equals(rbCard)) {
						rbCurr.setChecked(!isChecked);
						rbAll.setChecked(!isChecked);
					} else if (rb.equals(rbAll)) {
						rbCurr.setChecked(!isChecked);
						rbCard.setChecked(!isChecked);
					}
				}
			}
		};

		String opts = pref.getString(ATFM_SEARCH_OPTS, "SYC");
		// A stored value shorter than three characters is replaced by the default, since charAt(2)
		// is read below.
		if (opts.length() < 3)
			opts = "SYC";
		cbMode.setChecked((opts.charAt(0) == 'S'));
		cbCase.setChecked((opts.charAt(1) == 'Y'));
		rbCurr.setChecked((opts.charAt(2) == 'C'));
		rbCard.setChecked((opts.charAt(2) == 'S'));
		rbAll.setChecked((opts.charAt(2) == 'A'));

		// The listeners are attached after the initial states are set, so restoring the saved
		// scope does not run them.
		rbCurr.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
		rbCard.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
		rbAll.setOnCheckedChangeListener(rb_OnCheckedChangeListener);

		CustomDialog dialog = new CustomDialog(this, 1,
				searchbox);
		dialog.setIcon(R.drawable.icon_glass);
		dialog.setTitle(rString(R.string.fm_dlg_fsrc));
		dialog.setMessage(rString(R.string.fm_dlg_nsrc));
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String opts = ((cbMode.isChecked()) ? "S" : "C")
								+ ((cbCase.isChecked()) ? "Y" : "N")
								+ ((rbCurr.isChecked()) ? "C"
										: (rbCard.isChecked()) ? "S" : "A");
						pref.edit().putString(ATFM_SEARCH_OPTS, opts).commit();

						String path = dir;
						if (opts.charAt(2) == 'S')
							path = Environment.getExternalStorageDirectory()
									.getPath();
						if (opts.charAt(2) == 'A')
							path = "/";

						// An empty search text closes the dialog without starting a search, though
						// the options are still saved.
						String target = etTarget.getText().toString().trim();
						if (target.length() != 0) {
							Intent i = new Intent(getApplicationContext(),
									AtfmLister.class);
							i.putExtra("REQUEST",
									"search:" + opts.charAt(0) + ":"
											+ opts.charAt(1) + ":" + path + ":"
											+ target);
							startActivityForResult(i, AL_REQUEST_CODE);
						}
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Shows storage figures in MB from Mtd.getStorageInfo: [0] total and [1] free for the first
	 * storage, [2] and [3] for the second. Each pie shows the used share as 100 - free * 100 /
	 * total; for example, 2000 total and 500 free give 100 - 25 = 75. The second storage shows n/a
	 * and 0 % unless both of its values are positive.
	 */
	public void storageInfo() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View detailsbox = inflater.inflate(R.layout.fileman_boxinfo,
				(ViewGroup) findViewById(R.id.fileman_boxinfolayout));
		TextView tvAST = (TextView) detailsbox
				.findViewById(R.id.fileman_astotal);
		TextView tvASF = (TextView) detailsbox
				.findViewById(R.id.fileman_asfree);
		TextView tvSCT = (TextView) detailsbox
				.findViewById(R.id.fileman_sdtotal);
		TextView tvSCF = (TextView) detailsbox.findViewById(R.id.fileman_sdfree);
		int[] storageinfo = Mtd.getStorageInfo();
		tvAST.setText(storageinfo[0] + " MB");
		tvASF.setText(storageinfo[1] + " MB");
		tvSCT.setText((storageinfo[2] > 0) ? storageinfo[2] + " MB" : "n/a");
		tvSCF.setText((storageinfo[3] > 0) ? storageinfo[3] + " MB" : "n/a");

		PieView pvAS = (PieView) detailsbox.findViewById(R.id.fileman_aspie);
		PieView pvSC = (PieView) detailsbox.findViewById(R.id.fileman_sdpie);
		pvAS.setPercentage(100 - storageinfo[1] * 100 / storageinfo[0]);
		pvSC.setPercentage(
			(storageinfo[2] > 0 && storageinfo[3] > 0)
			? 100 - storageinfo[3] * 100 / storageinfo[2] : 0);

		CustomDialog dialog = new CustomDialog(this, 0, detailsbox);
		dialog.setIcon(R.drawable.icon_info);
		dialog.setTitle(rString(R.string.fm_dlg_sinf));
		// Closing the dialog in any way sets Mtd.stopDirInfo, the same flag details uses.
		dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Mtd.stopDirInfo = true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Mtd.stopDirInfo = true;
			}
		});
		dialog.show();
	}

	/**
	 * Lets the user choose between reopening the last folders and four fixed starting folders.
	 * Confirm saves the choice and, for fixed folders, each field after getTypedFolder. The open
	 * tabs do not change, since only initialize reads these keys.
	 */
	public void startingFolders() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View foldersbox = inflater.inflate(R.layout.fileman_boxfolders,
				(ViewGroup) findViewById(R.id.fileman_boxfolderslayout));
		final RadioButton rbLast = (RadioButton) foldersbox
				.findViewById(R.id.fileman_rbLastFolders);
		final RadioButton rbUser = (RadioButton) foldersbox
				.findViewById(R.id.fileman_rbUserFolders);
		final EditText etDir0 = (EditText) foldersbox
				.findViewById(R.id.fileman_etUserFolder0);
		final EditText etDir1 = (EditText) foldersbox
				.findViewById(R.id.fileman_etUserFolder1);
		final EditText etDir2 = (EditText) foldersbox
				.findViewById(R.id.fileman_etUserFolder2);
		final EditText etDir3 = (EditText) foldersbox
				.findViewById(R.id.fileman_etUserFolder3);
		
		

		// Keeps the two radio buttons exclusive and enables the four folder fields only for fixed
		// folders, swapping their background to show the state.
		OnCheckedChangeListener rb_OnCheckedChangeListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean c) {
				if (v.equals(rbLast))
					rbUser.setChecked(!c);
				if (v.equals(rbUser))
					rbLast.setChecked(!c);
				boolean enable = rbUser.isChecked();
								
				etDir0.setEnabled(enable);
				etDir1.setEnabled(enable);
				etDir2.setEnabled(enable);
				etDir3.setEnabled(enable);
				etDir0.setBackgroundResource( (enable)? R.drawable.field_text : R.drawable.field_text_disabled);
				etDir1.setBackgroundResource( (enable)? R.drawable.field_text : R.drawable.field_text_disabled);
				etDir2.setBackgroundResource( (enable)? R.drawable.field_text : R.drawable.field_text_disabled);
				etDir3.setBackgroundResource( (enable)? R.drawable.field_text : R.drawable.field_text_disabled);				
			}
		};

		boolean user_defined_folders = pref.getBoolean(ATFM_DIR_USER, false);
		// The listeners are attached before setChecked, so the initial state also sets whether the
		// fields are enabled.
		rbLast.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
		rbLast.setChecked(!user_defined_folders);
		rbUser.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
		rbUser.setChecked(user_defined_folders);

		// The fields start with the saved fixed folders, or with the tabs' current folders if none
		// were saved.
		etDir0.setText(pref.getString(ATFM_DIR_SPG0, dir0));
		etDir1.setText(pref.getString(ATFM_DIR_SPG1, dir1));
		etDir2.setText(pref.getString(ATFM_DIR_SPG2, dir2));
		etDir3.setText(pref.getString(ATFM_DIR_SPG3, dir3));

		CustomDialog dialog = new CustomDialog(this,
				1, foldersbox);
		dialog.setIcon(R.drawable.icon_folder);
		dialog.setTitle(rString(R.string.fm_dlg_sfld));
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pref.edit().putBoolean(ATFM_DIR_USER,
								rbUser.isChecked()).commit();
						if (rbUser.isChecked()) {
							pref.edit().putString(ATFM_DIR_SPG0,
								getTypedFolder(etDir0)).commit();
							pref.edit().putString(ATFM_DIR_SPG1,
								getTypedFolder(etDir1)).commit();
							pref.edit().putString(ATFM_DIR_SPG2,
								getTypedFolder(etDir2)).commit();
							pref.edit().putString(ATFM_DIR_SPG3,
								getTypedFolder(etDir3)).commit();
						}
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Normalizes a typed folder. Backslashes become slashes, spaces are trimmed, a leading and a
	 * trailing slash are ensured, and repeated slashes at either end collapse to one. Example:
	 * typed text sdcard\DCIM becomes /sdcard/DCIM/, and empty text becomes "/". Slashes inside the
	 * path are left alone, and a folder that does not exist becomes "/".
	 */
	public String getTypedFolder(EditText etDir) {
		String tdir = etDir.getText().toString().replace("\\", "/").trim();
		if (!tdir.startsWith("/"))
			tdir = "/" + tdir;
		if (!tdir.endsWith("/"))
			tdir += "/";
		while (tdir.startsWith("//"))
			tdir = tdir.substring(1);
		while (tdir.endsWith("//"))
			tdir = tdir.substring(0, tdir.length() - 1);
		if (!(new File(tdir)).exists())
			tdir = "/";
		return tdir;
	}

	/**
	 * Opens AtfmGuide with ToolID "File Manager".
	 */
	public void infoAndGuide() {
		Intent i = new Intent(getApplicationContext(), AtfmGuide.class);
		i.putExtra("ToolID", "File Manager");
		startActivity(i);
	}

	/**
	 * Builds the long-press menu from a record. FTP items get rename, permissions and details;
	 * folders add zip; .zip files add unzip and send; .apk files add extract, browse as folder and
	 * send; other files add zip, open as text and send. Anything else, such as links, keeps the
	 * first three. type tells the shared listener what slots 3 and 4 do.
	 */
	protected void showItemContextMenu(String fileinfo) {

		String[] info = fileinfo.split(";");
		final String filepath = info[0];
		final String filetype = info[1];

		// prepare icons & entries
		final int type;
		String[] entries;
		int[] icons;

		// FTP items reuse type 3 but have only three slots, so the apk actions in slots 3 and 4
		// cannot be reached from them.
		if (filepath.startsWith("[FTP]")) {
			type = 3;
			icons = new int[3];
			icons[0] = R.drawable.icon_menu_rename;
			icons[1] = R.drawable.icon_menu_sett;
			icons[2] = R.drawable.icon_menu_info;

			entries = new String[3];
			entries[0] = rString(R.string.fm_dlg_renm);
			entries[1] = rString(R.string.fm_dlg_perm);
			entries[2] = rString(R.string.fm_dlg_dtls);

		} else if (filetype.equals("d")) {
			type = 0;
			icons = new int[4];
			icons[0] = R.drawable.icon_menu_rename;
			icons[1] = R.drawable.icon_menu_sett;
			icons[2] = R.drawable.icon_menu_info;
			icons[3] = R.drawable.icon_menu_pack;

			entries = new String[4];
			entries[0] = rString(R.string.fm_dlg_renm);
			entries[1] = rString(R.string.fm_dlg_perm);
			entries[2] = rString(R.string.fm_dlg_dtls);
			entries[3] = rString(R.string.fm_mnu_czip);

		} else if (filetype.equals("-") && filepath.toLowerCase().endsWith(".zip")) {
			type = 2;
			icons = new int[5];
			icons[0] = R.drawable.icon_menu_rename;
			icons[1] = R.drawable.icon_menu_sett;
			icons[2] = R.drawable.icon_menu_info;
			icons[3] = R.drawable.icon_menu_unpack;
			icons[4] = R.drawable.icon_menu_send;

			entries = new String[5];
			entries[0] = rString(R.string.fm_dlg_renm);
			entries[1] = rString(R.string.fm_dlg_perm);
			entries[2] = rString(R.string.fm_dlg_dtls);
			entries[3] = rString(R.string.fm_dlg_uzip);
			entries[4] = rString(R.string.fm_mnu_send);

		} else if (filetype.equals("-") && filepath.toLowerCase().endsWith(".apk")) {
			type = 3;
			icons = new int[6];
			icons[0] = R.drawable.icon_menu_rename;
			icons[1] = R.drawable.icon_menu_sett;
			icons[2] = R.drawable.icon_menu_info;
			icons[3] = R.drawable.icon_menu_unpack;
			icons[4] = R.drawable.icon_menu_openas;
			icons[5] = R.drawable.icon_menu_send;

			entries = new String[6];
			entries[0] = rString(R.string.fm_dlg_renm);
			entries[1] = rString(R.string.fm_dlg_perm);
			entries[2] = rString(R.string.fm_dlg_dtls);
			entries[3] = rString(R.string.fm_apk_extr);
			entries[4] = rString(R.string.fm_apk_brws);
			entries[5] = rString(R.string.fm_mnu_send);

		} else if (filetype.equals("-")) {
			type = 1;
			icons = new int[6];
			icons[0] = R.drawable.icon_menu_rename;
			icons[1] = R.drawable.icon_menu_sett;
			icons[2] = R.drawable.icon_menu_info;
			icons[3] = R.drawable.icon_menu_pack;
			icons[4] = R.drawable.icon_menu_openas;
			icons[5] = R.drawable.icon_menu_send;

			entries = new String[6];
			entries[0] = rString(R.string.fm_dlg_renm);
			entries[1] = rString(R.string.fm_dlg_perm);
			entries[2] = rString(R.string.fm_dlg_dtls);
			entries[3] = rString(R.string.fm_mnu_czip);
			entries[4] = rString(R.string.fm_mnu_open);
			entries[5] = rString(R.string.fm_mnu_send) + "\n";

		} else {
			type = -1;
			icons = new int[3];
			icons[0] = R.drawable.icon_menu_rename;
			icons[1] = R.drawable.icon_menu_sett;
			icons[2] = R.drawable.icon_menu_info;

			entries = new String[3];
			entries[0] = rString(R.string.fm_dlg_renm);
			entries[1] = rString(R.string.fm_dlg_perm);
			entries[2] = rString(R.string.fm_dlg_dtls);
		}

		// create menu and set its listener
		CustomMenu menu = new CustomMenu(this, entries.length);
		menu.setSlots(icons, entries, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					rename(filepath);
					break;
				case 1:
					permissions(fileinfo);
					break;
				case 2:
					details(fileinfo);
					break;
				case 3:
                    // Folders and plain files are zipped into the current folder under their name
                    // plus ".zip".
                    if (type == 0) {
                        zip(filepath, dir + Mtd.nameOnly(filepath) + ".zip");
                    }
					if (type == 1) {
						zip(filepath, dir + Mtd.nameOnly(filepath) + ".zip");
					}
					// .zip and .apk files are extracted into the current folder.
					if (type == 2) {
						unzip(filepath, dir);
					}
					if (type == 3) {
						unzip(filepath, dir);
					}
					break;
				case 4:
					if (type == 1)
						openAsText(filepath);
					if (type == 2)
						sendFile(filepath);
					// Browse as folder opens the apk like a directory, unless the apk is already
					// inside another apk.
					if (type == 3 && !Mtd.pathOnly(filepath.toLowerCase()).contains(".apk"))
						setDir(Mtd.addSeparator(filepath), false);
					break;
				case 5:
					sendFile(filepath);
					break;
				}
			}
		});
		
		menu.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		menu.show();
	}

	/**
	 * Renames within the current folder. A local rename refuses a name already present in this
	 * folder and otherwise runs a quoted mv. An FTP rename calls Mtd.ftpRenameFile after a
	 * reconnect. Mtd.BUSY is set on confirm and cleared on every early return, on Cancel and Back,
	 * or by the showFiles that follows.
	 */
	public void rename(final String filepath) {

		CustomDialog dialog = new CustomDialog(this, 3);
		dialog.setIcon(R.drawable.icon_copy);
		dialog.setTitle(rString(R.string.fm_dlg_renm));
		dialog.setMessage(rString(R.string.fm_dlg_nren));
		dialog.setTextbox(Mtd.nameOnly(filepath));
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Mtd.BUSY = true;
						String name = ((CustomDialog) dialog).getTextbox();
						if (name.length() == 0) {
							Mtd.BUSY = false;
							return;
						}

						if (!filepath.startsWith("[FTP]")) {
							if (new File(dir + name).exists()) {
								Mtd.BUSY = false;
								showMessageDialog(
										"In this path already exists a file or folder named:\n\n"
												+ name, "Action canceled",
										null);
								return;
							}
							Mtd.remountDirFS(dir, "rw");
							Mtd.exec(Mtd.cmdbb
									+ "mv " + shellQuote(filepath) + " "
									+ shellQuote(dir + name));
							Mtd.restoreDirFS();
						} else {
							String msg = Mtd.ftpReconnect();
							if (msg.length() > 0) {
								Mtd.BUSY = false;
								showMessageDialog(msg, "FTP manager", null);
								return;
							}
							Mtd.ftpRenameFile(filepath, name);
						}
						showFiles(dir, true);
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.BUSY = false;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Mtd.BUSY = false;
			}
		});
		dialog.show();
	}

	/**
	 * Edits mode, owner and group from record fields 2, 3 and 4. On confirm only what changed is
	 * applied: owner and group together through Mtd.setFileOwner, the mode through
	 * Mtd.setFilePerm, with a read-write remount around the calls for local files. With no change,
	 * only Mtd.BUSY is cleared.
	 */
	public void permissions(String fileinfo) {

		String[] info = fileinfo.split(";");
		final String filepath = info[0];
		final String perms = info[2];
		final String owner = info[3];
		final String group = info[4];

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View permbox = inflater.inflate(R.layout.fileman_boxpermissions,
				(ViewGroup) findViewById(R.id.fileman_boxpermissionslayout));

		CustomDialog dialog = new CustomDialog(this,
				1, permbox);
		dialog.setIcon(R.drawable.icon_sm2);
		dialog.setTitle(rString(R.string.fm_dlg_perm));
		dialog.setButton1(rString(R.string.str_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.BUSY = true;
						String nPerms = encodePermissionString(permbox);
						String nOwner = ((EditText) permbox
								.findViewById(R.id.fileman_etSetOwner))
								.getText().toString();
						String nGroup = ((EditText) permbox
								.findViewById(R.id.fileman_etSetGroup))
								.getText().toString();
						if (!perms.equals(nPerms) || !owner.equals(nOwner)
								|| !group.equals(nGroup)) {
							boolean isFtp = filepath.startsWith("[FTP]");
							if (!isFtp)
								Mtd.remountDirFS(dir, "rw");
							if (!owner.equals(nOwner) || !group.equals(nGroup))
								Mtd.setFileOwner(filepath, nOwner, nGroup);
							if (!perms.equals(nPerms))
								Mtd.setFilePerm(filepath, nPerms);
							if (!isFtp)
								Mtd.restoreDirFS();
							showFiles(dir, true);
						} else
							Mtd.BUSY = false;
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.BUSY = false;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Mtd.BUSY = false;
			}
		});
		dialog.show();

		((TextView) permbox.findViewById(R.id.fileman_lbPermissionsFileName))
				.setText("  " + Mtd.nameOnly(filepath));
		// The checkboxes and fields are filled after show, from the same record values that the
		// confirm step compares against.
		decodePermissionString(permbox, perms, owner, group);
	}

	/**
	 * Expects a nine-character mode in owner, group, others order with the type letter already
	 * removed. For example, "rwxr-x---" checks all owner boxes, group read and execute, and no
	 * others box.
	 */
	public void decodePermissionString(View layout, String perms,
			String owner, String group) {
		((CheckBox) layout.findViewById(R.id.fileman_cbOwnerR))
				.setChecked(perms.charAt(0) == 'r');
		((CheckBox) layout.findViewById(R.id.fileman_cbOwnerW))
				.setChecked(perms.charAt(1) == 'w');
		((CheckBox) layout.findViewById(R.id.fileman_cbOwnerX))
				.setChecked(perms.charAt(2) == 'x');
		((CheckBox) layout.findViewById(R.id.fileman_cbGroupR))
				.setChecked(perms.charAt(3) == 'r');
		((CheckBox) layout.findViewById(R.id.fileman_cbGroupW))
				.setChecked(perms.charAt(4) == 'w');
		((CheckBox) layout.findViewById(R.id.fileman_cbGroupX))
				.setChecked(perms.charAt(5) == 'x');
		((CheckBox) layout.findViewById(R.id.fileman_cbOthersR))
				.setChecked(perms.charAt(6) == 'r');
		((CheckBox) layout.findViewById(R.id.fileman_cbOthersW))
				.setChecked(perms.charAt(7) == 'w');
		((CheckBox) layout.findViewById(R.id.fileman_cbOthersX))
				.setChecked(perms.charAt(8) == 'x');
		((EditText) layout.findViewById(R.id.fileman_etSetOwner))
				.setText(owner);
		((EditText) layout.findViewById(R.id.fileman_etSetGroup))
				.setText(group);
	}

	/**
	 * Inverse of decodePermissionString: builds the nine-character mode from the boxes, with "-"
	 * for each unchecked one, so it can be compared with the record's mode string.
	 */
	public String encodePermissionString(View layout) {
		String ps = "";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbOwnerR))
				.isChecked()) ? "r" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbOwnerW))
				.isChecked()) ? "w" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbOwnerX))
				.isChecked()) ? "x" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbGroupR))
				.isChecked()) ? "r" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbGroupW))
				.isChecked()) ? "w" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbGroupX))
				.isChecked()) ? "x" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbOthersR))
				.isChecked()) ? "r" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbOthersW))
				.isChecked()) ? "w" : "-";
		ps += (((CheckBox) layout.findViewById(R.id.fileman_cbOthersX))
				.isChecked()) ? "x" : "-";
		return ps;
	}

	/**
	 * Shows a record's details. Links show their target, and files show their size ("n/a" when the
	 * size field holds a comma). Folders ask Mtd.getDirInfo to count subfolders, files and size in
	 * the background: code 0 shows running totals prefixed with "...", 1 the final values, 2
	 * "n/a". Closing the dialog sets Mtd.stopDirInfo.
	 */
	public void details(String fileinfo) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View detailsbox = inflater.inflate(R.layout.fileman_boxdetails,
				(ViewGroup) findViewById(R.id.fileman_boxdetailslayout));
		final TextView tvName = (TextView) detailsbox
				.findViewById(R.id.fileman_lbDetailsFileName);
		final TextView tvLabels = (TextView) detailsbox
				.findViewById(R.id.fileman_lbDetailsTitles);
		final TextView tvValues = (TextView) detailsbox
				.findViewById(R.id.fileman_lbDetailsContent);

		CustomDialog dialog = new CustomDialog(this, 0, detailsbox);
		dialog.setIcon(R.drawable.icon_info);
		dialog.setTitle(rString(R.string.fm_dlg_dtls));
		dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Mtd.stopDirInfo = true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Mtd.stopDirInfo = true;
			}
		});
		dialog.show();

		// path;type;mode;uid;gid;size;time;name;link
		String s;
		String item;
		String[] info = fileinfo.split(";");
		boolean isFtp = info[0].startsWith("[FTP]");
		// FTP paths drop the five-character "[FTP]" prefix before the name is taken.
		tvName.setText(Mtd.nameOnly((isFtp) ? info[0].substring(5) : info[0]));
		if (info[1].equals("l")) {
			s = "Type\nMode\nUid\nGid\nTime\nLink";
			tvLabels.setText(s);
			s = "symlink\n" + info[2] + "\n" + info[3] + "\n" + info[4] + "\n"
					+ info[6] + "\n" + info[8];
			tvValues.setText(s);

		} else if (!info[1].equals("d")) {
			item = (info[5].contains(",")) ? "n/a" : info[5] + " bytes";
			s = "Type\nMode\nUid\nGid\nTime\nSize";
			tvLabels.setText(s);
			s = "regular file\n" + info[2] + "\n" + info[3] + "\n" + info[4]
					+ "\n" + info[6] + "\n" + item;
			tvValues.setText(s);

		} else {

			final String fixedvalues = "folder\n" + info[2] + "\n" + info[3]
					+ "\n" + info[4] + "\n" + info[6] + "\n";
			s = "Type\nMode\nUid\nGid\nTime\nSubfolders\nFiles\nSize";
			tvLabels.setText(s);
			tvValues.setText(fixedvalues + "calculating...\ncalculating..."
					+ "\ncalculating...");

			// The size arrives as a Long in obj, and the folder and file counts in arg1 and arg2.
			Handler h = new Handler() {
				@SuppressWarnings("deprecation")
				public void handleMessage(Message msg) {
					if (msg.what == 0)
						tvValues.setText(fixedvalues + "... " + msg.arg1
								+ "\n... " + msg.arg2 + "\n... "
								+ Mtd.readableSize((Long) msg.obj, false));
					if (msg.what == 1)
						tvValues.setText(fixedvalues + msg.arg1 + "\n"
								+ msg.arg2 + "\n"
								+ Mtd.readableSize((Long) msg.obj, false));
					if (msg.what == 2)
						tvValues.setText(fixedvalues + "n/a\nn/a\nn/a");
				}
			};
			Mtd.getDirInfo(info[0], h);
		}
	}

	/**
	 * Extracts zipFile into destDir on a worker after remounting destDir read-write. Code 1
	 * relists the folder and code 2 shows why extraction stopped. Stop only sets Mtd.stopZip, and
	 * the dialog closes when a code 1 or 2 message arrives. Mtd.BUSY is not touched here.
	 */
	public void unzip(final String zipFile, final String destDir) {

		// custom progress dialog
		final CustomProgress dialog = new CustomProgress(this, 1);
		dialog.setIcon(R.drawable.icon_pack);
		dialog.setTitle(rString(R.string.fm_dlg_extr));
		dialog.setMessage(rString(R.string.str_prepare));
		dialog.setButton(rString(R.string.str_stop),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.stopZip = true;
					}
				});
		dialog.setCancelable(false);
		dialog.show();

		// to refresh dialog message
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					dialog.setMessage((String) msg.obj);
				if (msg.what == 1) {
					Mtd.restoreDirFS();
					dialog.dismiss();
					showFiles(dir, true);
				}
				if (msg.what == 2) {
					Mtd.restoreDirFS();
					dialog.dismiss();
					showMessageDialog((String) msg.obj, "Unzip "
							+ rString(R.string.str_canceld), null);
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				Mtd.remountDirFS(destDir, "rw");
				Mtd.unzip(zipFile, destDir, handler);
			}
		};
		t.start();
	}

	/**
	 * Compresses filepath into destZip on a worker, with the handler codes used by unzip. The
	 * source's parent folder is remounted read-write; when called from the item menu, that is also
	 * where the archive goes, since the menu passes the current folder.
	 */
	public void zip(final String filepath, final String destZip) {

		// custom progress dialog
		final CustomProgress dialog = new CustomProgress(this, 1);
		dialog.setIcon(R.drawable.icon_pack);
		dialog.setTitle(rString(R.string.fm_dlg_cmpr));
		dialog.setMessage(rString(R.string.str_prepare));
		dialog.setButton(rString(R.string.str_stop),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.stopZip = true;
					}
				});
		dialog.setCancelable(false);
		dialog.show();

		// to refresh dialog message and progress bar then reset stuff
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					dialog.setMessage((String) msg.obj);
				if (msg.what == 1) {
					Mtd.restoreDirFS();
					dialog.dismiss();
					showFiles(dir, true);
				}
				if (msg.what == 2) {
					Mtd.restoreDirFS();
					dialog.dismiss();
					showMessageDialog((String) msg.obj, "Zip "
							+ rString(R.string.str_canceld), null);
				}

			}
		};

		Thread t = new Thread() {
			public void run() {
				Mtd.remountDirFS(Mtd.pathOnly(filepath), "rw");
				Mtd.zip(filepath, destZip, handler);
			}
		};
		t.start();
	}

	/**
	 * PlainText receives the path under "PATH", and a RESULT_OK return relists the folder in
	 * onActivityResult.
	 */
	public void openAsText(String filepath) {
		Intent i = new Intent(getApplicationContext(), PlainText.class);
		i.putExtra("PATH", filepath);
		startActivityForResult(i, PT_REQUEST_CODE);
	}

	public void sendFile(String filepath) {

		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		String mimeType = Mtd.getMimeGroup(filepath);
		i.setType(mimeType);
		i.putExtra(android.content.Intent.EXTRA_STREAM, Uri
				.fromFile(new File(filepath)));
		startActivity(Intent.createChooser(i, rString(R.string.fm_dlg_send)));
	}

	/**
	 * Shows the FTP login form filled from preferences. Connect stores the host, user, password
	 * and FTPS flag in Mtd's static fields and in preferences, keeping the password only when
	 * remember is checked, then parses the port and calls doConnect. Cancel and Back still save
	 * both checkboxes and blank the stored password if remember is off.
	 */
	public void connectToFTP() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View inputbox = inflater.inflate(R.layout.fileman_boxftp,
				(ViewGroup) findViewById(R.id.fileman_boxftplayout));
		final EditText etHost = (EditText) inputbox
				.findViewById(R.id.fileman_ftphost);
		final EditText etPort = (EditText) inputbox
				.findViewById(R.id.fileman_ftpport);
		final EditText etUser = (EditText) inputbox
				.findViewById(R.id.fileman_ftpid);
		final EditText etPsw = (EditText) inputbox
				.findViewById(R.id.fileman_ftppw);
		final CheckBox cbPsw = (CheckBox) inputbox
				.findViewById(R.id.fileman_ftpcb);
		final CheckBox cbFts = (CheckBox) inputbox
				.findViewById(R.id.fileman_ftpcs);

		etHost.setText(pref.getString(ATFM_FTP_HOST, ""));
		etUser.setText(pref.getString(ATFM_FTP_USER, ""));
		etPort.setText(pref.getString(ATFM_FTP_PORT, ""));
		if (pref.getBoolean(ATFM_FTP_REMP, false)) {
			etPsw.setText(pref.getString(ATFM_FTP_PSWD, ""));
			cbPsw.setChecked(true);
		}
		cbFts.setChecked(pref.getBoolean(ATFM_FTP_FTPS, false));

		CustomDialog dialog = new CustomDialog(this, 1, inputbox);
		dialog.setIcon(R.drawable.icon_info);
		dialog.setTitle("FTP manager");

		dialog.setButton1(rString(R.string.fm_dlg_conn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Mtd.host = etHost.getText().toString();
						Mtd.id = etUser.getText().toString();
						Mtd.pw = etPsw.getText().toString();
						Mtd.isFtps = cbFts.isChecked();

						pref.edit().putString(ATFM_FTP_HOST, Mtd.host).commit();
						pref.edit().putString(ATFM_FTP_USER, Mtd.id).commit();
						// An empty string replaces the stored password when remember is unchecked.
						pref
								.edit()
								.putString(ATFM_FTP_PSWD,
										(cbPsw.isChecked()) ? Mtd.pw : "")
								.commit();
						pref.edit().putBoolean(ATFM_FTP_REMP, cbPsw.isChecked())
								.commit();
						pref.edit().putBoolean(ATFM_FTP_FTPS, cbFts.isChecked())
								.commit();

						String port = etPort.getText().toString().trim();

						// -1 selects the default port
						if (port.length() == 0)
							Mtd.port = -1;
						else {
							// A port that is not a number stops the connection: the client is
							// disconnected, the stored port is cleared and an error is shown.
							try {
								Mtd.port = Integer.parseInt(port);
							} catch (Exception e) {
								Mtd.ftpDisconnect();
								pref.edit().putString(ATFM_FTP_PORT, "")
										.commit();
								showMessageDialog(
										rString(R.string.fm_err_port),
										"FTP manager", null);
								return;
							}
						}
						// Only a port that parsed, or an empty one, is saved.
						pref.edit().putString(ATFM_FTP_PORT, port).commit();

						doConnect();
					}
				});
		dialog.setButton2(rString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!cbPsw.isChecked())
							pref.edit().putString(ATFM_FTP_PSWD, "").commit();
						pref.edit().putBoolean(ATFM_FTP_REMP, cbPsw.isChecked())
								.commit();
						pref.edit().putBoolean(ATFM_FTP_FTPS, cbFts.isChecked())
								.commit();
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!cbPsw.isChecked())
					pref.edit().putString(ATFM_FTP_PSWD, "").commit();
				pref.edit().putBoolean(ATFM_FTP_REMP, cbPsw.isChecked())
						.commit();
				pref.edit().putBoolean(ATFM_FTP_FTPS, cbFts.isChecked())
						.commit();
			}
		});
		dialog.show();
	}

	/**
	 * Connects on a worker behind a non-cancelable progress dialog. Mtd.ftpConnect returns an
	 * empty string on success, which opens "[FTP]/" with backward false so the local scroll row is
	 * pushed. On failure the client is disconnected and the error is shown.
	 */
	public void doConnect() {

		final CustomProgress dialog = new CustomProgress(this, 0);
		dialog.setMessage(rString(R.string.fm_dlg_con2));
		dialog.setCancelable(false);
		dialog.show();

		final Handler h = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					dialog.dismiss();
					setDir("[FTP]/", false);
				}
				if (msg.what == 3) {
					dialog.dismiss();
					showMessageDialog((String) msg.obj, "FTP manager",
							null);
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				String msg = Mtd.ftpConnect(FileMan.this);
				if (msg.length() == 0)
					Message.obtain(h, 1, msg).sendToTarget();
				else {
					Mtd.ftpDisconnect();
					Message.obtain(h, 3, msg).sendToTarget();
				}
			}
		};
		t.start();
	}

	/**
	 * After disconnecting, every tab on an FTP path returns to its last local folder from the
	 * ATFM_DIR_PAG keys, or the root if none is saved. The active tab is relisted as a backward
	 * step that pops its history; the others only get new labels and load when shown.
	 */
	public void disconnectFromFTP() {
		Mtd.ftpDisconnect();
		if (dir0.startsWith("[FTP]")) {
			dir0 = pref.getString(ATFM_DIR_PAG0, "/");
			if (page == 0)
				setDir(dir0, true);
			else
				btnpg0.setText(Mtd.nameOnly(dir0, 8));
		}
		if (dir1.startsWith("[FTP]")) {
			dir1 = pref.getString(ATFM_DIR_PAG1, "/");
			if (page == 1)
				setDir(dir1, true);
			else
				btnpg1.setText(Mtd.nameOnly(dir1, 8));
		}
		if (dir2.startsWith("[FTP]")) {
			dir2 = pref.getString(ATFM_DIR_PAG2, "/");
			if (page == 2)
				setDir(dir2, true);
			else
				btnpg2.setText(Mtd.nameOnly(dir2, 8));
		}
		if (dir3.startsWith("[FTP]")) {
			dir3 = pref.getString(ATFM_DIR_PAG3, "/");
			if (page == 3)
				setDir(dir3, true);
			else
				btnpg3.setText(Mtd.nameOnly(dir3, 8));
		}
	}

	// *****************************************************************************************************************************
	// OTHER
	// -----------------------------------------------------------------------------------------------------------------------------

	public void atSelect() {
		// Opens AtfmSettings and closes this screen.
		Intent i = new Intent(getApplicationContext(), AtfmSettings.class);
		startActivity(i);
		finish();
	}

	/**
	 * PlainText returning RESULT_OK relists the folder at the current row. AtfmLister returning
	 * RESULT_OK supplies an ITEM path: a file opens its containing folder and a folder opens
	 * itself. The tab's row and history are reset because the jump can land anywhere. setDir(item)
	 * is ignored if Mtd.BUSY is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == PT_REQUEST_CODE && resultCode == RESULT_OK)
			showFiles(dir, true);
		if (requestCode == AL_REQUEST_CODE && resultCode == RESULT_OK) {
			String item = intent.getExtras().getString("ITEM");
			cpos[page] = 0;
			ppos.get(page).clear();
			if (!item.endsWith("/"))
				item = Mtd.pathOnly(item);
			setDir(item);
		}
	}

	/**
	 * One-button message dialog: style 0 without a subtitle, style 2 with one; the info icon is
	 * set only when a title is given.
	 */
	public void showMessageDialog(String text, String title, String subtitle) {

		// OneButtonDialog
		CustomDialog dialog;
		if (subtitle == null)
			dialog = new CustomDialog(this, 0); else {
			dialog = new CustomDialog(this, 2);
			dialog.setSubtitle(subtitle);
		}
		if (title != null) {
			dialog.setIcon(R.drawable.icon_info);
			dialog.setTitle(title);
		}
		dialog.setMessage(text);
		dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Shorthands for resource lookups, also called from worker threads in showFiles and doMove.
	 */
	public String rString(int resId) {
		return getResources().getString(resId);
	}

	public Drawable rDrawable(int resId) {
		return getResources().getDrawable(resId);
	}

	/**
	 * Wraps s in single quotes for the shell, turning each embedded quote into '\'' (close,
	 * escaped quote, reopen). Example: it's becomes 'it'\''s'. Inside single quotes the shell
	 * expands nothing, so spaces and $ stay literal.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/* OPTIONS MENU ACTIONS */
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	      // The only entry opens showUpgradePage; the superclass result still decides whether the
	      // menu is shown.
	      populateOptionMenu(menu);      
	      return super.onCreateOptionsMenu(menu);
	   }

	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      return (applyOptionMenuChoice(item) || super.onOptionsItemSelected(item));
	   }

	   
	   public void populateOptionMenu(Menu menu) {
	      menu.add(0, MenuO0, 0, R.string.msg_en_menu_02);
	   }

	   
	   /**
	    * Returns true only for MenuO0, so onOptionsItemSelected falls back to the default handling
	    * for anything else.
	    */
	   public boolean applyOptionMenuChoice(MenuItem item) {
	      boolean returnValue = true;

	      switch(item.getItemId()) {
	      case MenuO0:
	         showUpgradePage();
	         break;
	      default:
	         returnValue = false;
	      }

	      return(returnValue);
	   }	   
	   
	   /**
	    * Sends ACTION_VIEW for a market: URI that names the unlock package.
	    */
	   public void showUpgradePage() {
	      Intent intent = new Intent(Intent.ACTION_VIEW);
	      String uri = "market://details?id=scd.atfm.unlock";
	      intent.setData(Uri.parse(uri));
	      this.startActivity(intent);
	   }	 

}
