/*
 * Settings screen that reads saved options from a private preferences file, shows them as check
 * boxes and a clickable skin label, and writes each change straight back with commit(). onCreate
 * applies full screen and the saved background before any interaction. The check box listener and
 * the click listener then identify the touched widget by comparing it with equals() against the
 * stored view fields, so those fields must be assigned before either listener can fire. The skin
 * index is a field shared by the click listener, displaySkin and applyTextDecor, and every way out
 * of the screen goes through exit().
 */
package scd.atfm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AtfmSettings extends Activity {
	// I/O preferences
	private SharedPreferences pref;
	private static final String ATFM_PREFS_FILE   = "ATFM_preferences"; // Name of the preferences file.
	private static final String ATFM_OPT_FULLSCR  = "ATFM_fullscreen";  // Key for fullscreen mode
	private static final String ATFM_OPT_MENUEXT  = "ATFM_menuonexit";  // Key for exit menu (ask yes/no...)
	private static final String ATFM_OPT_ROOTFNC  = "ATFM_root";        // Key for enabling root-referenced functions
	/**
	 * The stored value is the skin index used by displaySkin; 0 is read when the key is absent.
	 */
	private static final String ATFM_OPT_BACKGRD  = "ATFM_background";  // Key for current background

	// Option menu item ids
	public static final int MenuO0 = Menu.FIRST;
	
	// Skin changed?
	private int skin_changed = 0;
	
	// Settings items
	private CheckBox cbFull, cbMenu, cbRoot;
	private ImageView ivBack, ivExit, ivSkin;
	private TextView tvBack, tvExit, tvSkin;
	private LinearLayout layout;
	
	/**
	 * Current skin index, loaded in onCreate and advanced by the skin click handler; values 0–6
	 * get dark text and 7 and above get light text.
	 */
	private int skin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Preferences
		pref = getSharedPreferences(ATFM_PREFS_FILE, MODE_PRIVATE);
		// Both options default to true when the file has no entry yet.
		boolean full = pref.getBoolean(ATFM_OPT_FULLSCR, true);
		boolean menu = pref.getBoolean(ATFM_OPT_MENUEXT, true);
		// The root box shows Mtd.ROOT at open time rather than the stored ATFM_root value.
		boolean root = Mtd.ROOT;
		
		// Fullscreen
		if (full) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Main View
		setContentView(R.layout.atfmsettings);
		// The ad banner is appended to this layout, and the skin background is drawn on it.
		layout = (LinearLayout)findViewById(R.id.atfmsettings_mainlayout);

		// AdMob
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner is added after the views already in the layout, so it appears below them in
		// the ordering.
		layout.addView(adView);
		AdRequest adrequest = new AdRequest();
		adView.loadAd(adrequest);

		
		// Settings items 
		cbFull = (CheckBox)findViewById(R.id.atfmsettings_cbfull);
		// setChecked runs before the listener is attached, so showing the saved state neither
		// writes a preference nor restarts the screen.
		cbFull.setChecked(full);
		cbFull.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
		cbMenu = (CheckBox)findViewById(R.id.atfmsettings_cbmenu);
		cbMenu.setChecked(menu);
		cbMenu.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
		cbRoot = (CheckBox)findViewById(R.id.atfmsettings_cbroot);
		cbRoot.setChecked(root);
		cbRoot.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
		ivSkin = (ImageView)findViewById(R.id.atfmsettings_ivskin);
		ivSkin.setOnClickListener(tv_OnClickListener);
		tvSkin = (TextView)findViewById(R.id.atfmsettings_tvskin);
		tvSkin.setOnClickListener(tv_OnClickListener);
		ivBack = (ImageView)findViewById(R.id.atfmsettings_ivback);
		ivBack.setOnClickListener(tv_OnClickListener);
		tvBack = (TextView)findViewById(R.id.atfmsettings_tvback);
		tvBack.setOnClickListener(tv_OnClickListener);
		ivExit = (ImageView)findViewById(R.id.atfmsettings_ivexit);
		ivExit.setOnClickListener(tv_OnClickListener);
		tvExit = (TextView)findViewById(R.id.atfmsettings_tvexit);
		tvExit.setOnClickListener(tv_OnClickListener);
		
		// Background
		skin = pref.getInt(ATFM_OPT_BACKGRD, 0);
		// Needs tvSkin, the check boxes and the text views assigned above, since displaySkin
		// recolours all of them.
		displaySkin();
	}

	@Override
	public void onBackPressed() {
		
		// Back goes through exit(), so the result is RESULT_OK just as with the exit button.
		exit();
	}

	private CompoundButton.OnCheckedChangeListener cb_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			if (buttonView.equals(cbFull))
			{
				// Full screen is only applied in onCreate, so the screen restarts itself to show
				// the change: a new instance is started and this one finished.
				pref.edit().putBoolean(ATFM_OPT_FULLSCR, isChecked).commit();
				
				Intent intent = new Intent(getApplicationContext(), AtfmSettings.class);
				startActivity(intent);
				exit();
			}
			else if (buttonView.equals(cbMenu))
			{
				pref.edit().putBoolean(ATFM_OPT_MENUEXT, isChecked).commit();
			}
			else if (buttonView.equals(cbRoot))
			{
				Mtd.close();
				Mtd.open(isChecked);
				// Stores Mtd.ROOT as it stands after reopening, not the requested value, so a
				// refused request is saved as false.
				pref.edit().putBoolean(ATFM_OPT_ROOTFNC, Mtd.ROOT).commit();
				// Resets the box to the real state; when that differs from isChecked, setChecked
				// fires this listener again with the new value before the toast check below runs.
				cbRoot.setChecked(Mtd.ROOT);
				// Uses this call's isChecked: the toast appears only when true was asked for but
				// Mtd.ROOT stayed false.
				if (isChecked && !Mtd.ROOT)
					Toast.makeText(getApplicationContext(), "This option requires Root privileges", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private View.OnClickListener tv_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (v.equals(ivSkin) || v.equals(tvSkin))
			{
				skin_changed++;
				
				// 0–6 jump to 7, 7 and 8 step up by one, and anything above 8 wraps to 0; starting
				// from 0 the clicks give 7, 8, 9, 0.
				if (skin <= 6) skin = 7;
				else if (skin <= 8) skin++;
				else skin = 0;
				
				// Saved on every click, before the redraw.
				pref.edit().putInt(ATFM_OPT_BACKGRD, skin).commit();
				displaySkin();
				
				// Advertise pro version if skin is changed more than 3 times
				if (skin_changed > 3) {
					// Shown on the fourth skin click since the counter was last reset, after which
					// the count starts over.
					showMessageDialog(getResources().getString(R.string.msg_en_pro_skn), "Change Skin", getResources().getString(R.string.msg_en_pro_nop));
					skin_changed = 0;
				}
			}
			else if (v.equals(ivBack) || v.equals(tvBack))
			{
				backToFileMan();
			}
			else if (v.equals(ivExit) || v.equals(tvExit))
			{
				exit();
			}
		}
	};
	
	/**
	 * Sets the layout background and the skin's display name from skin; an index outside 0–9
	 * leaves both unchanged, though the text colours are still reapplied.
	 */
	public void displaySkin() {
		
		switch (skin) {
			case 0: layout.setBackgroundResource(R.drawable.background); tvSkin.setText("Quicksilver"); break;
			case 1: layout.setBackgroundResource(R.drawable.background1); tvSkin.setText("Water"); break;
			case 2: layout.setBackgroundResource(R.drawable.background2); tvSkin.setText("Wood"); break;
			case 3: layout.setBackgroundResource(R.drawable.background3); tvSkin.setText("Stars"); break;
			case 4: layout.setBackgroundResource(R.drawable.background4); tvSkin.setText("Vortex"); break;
			case 5: layout.setBackgroundResource(R.drawable.background5); tvSkin.setText("Sky"); break;
			case 6: layout.setBackgroundResource(R.drawable.background6); tvSkin.setText("Serious"); break;
			case 7: layout.setBackgroundResource(R.drawable.tilemaker); tvSkin.setText("Brushed"); break;
			case 8: layout.setBackgroundResource(R.drawable.tilemaker2); tvSkin.setText("Blacktile"); break;
			case 9: layout.setBackgroundResource(R.drawable.background8); tvSkin.setText("ICS look"); break;
		}
		applyTextDecor();
	}
	
	public void applyTextDecor() {
		
		int color, shadow;
		
		// Skins below 7 get black text with a white shadow, the others light grey with a
		// transparent shadow.
		if (skin < 7) {
			color = Color.BLACK;
			shadow = Color.WHITE;
		} else {
			color = 0xFFB0B0B0;
			shadow = Color.TRANSPARENT;
		}
		
		tvSkin.setTextColor(color);
		// Radius 1, offset 1 pixel right and 1 pixel down; the same shadow is applied to every
		// labelled widget below.
		tvSkin.setShadowLayer(1, 1, 1, shadow);
		
		cbFull.setTextColor(color);
		cbFull.setShadowLayer(1, 1, 1, shadow);
		cbMenu.setTextColor(color);
		cbMenu.setShadowLayer(1, 1, 1, shadow);
		cbRoot.setTextColor(color);
		cbRoot.setShadowLayer(1, 1, 1, shadow);
		
		tvBack.setTextColor(color);
		tvBack.setShadowLayer(1, 1, 1, shadow);
		tvExit.setTextColor(color);
		tvExit.setShadowLayer(1, 1, 1, shadow);
		
	}
	
	public void backToFileMan() {
		
		// FileMan is launched in a new task, then this screen finishes.
		Intent intent = new Intent(getApplicationContext(), FileMan.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		exit();
		
	}
	
	public void exit() {
		
		// The result is set before finish, so the caller receives RESULT_OK whichever path closed
		// the screen.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * A null subtitle selects dialog mode 0, otherwise mode 2 with the subtitle set; a null title
	 * leaves both the icon and the title unset.
	 */
	public void showMessageDialog(String text, String title, String subtitle) {
		CustomDialog dialog;
		
		// Display the information dialog box
		if (subtitle == null) {
			dialog = new CustomDialog(this, 0);
		} else {
			dialog = new CustomDialog(this, 2);
			dialog.setSubtitle(subtitle);
		}
		if (title != null) {
			dialog.setIcon(R.drawable.icon_info);
			dialog.setTitle(title);
		}
		dialog.setMessage(text);
		// An empty listener is still passed because CustomDialog calls button 1's listener on
		// every release inside the button.
		dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setCancelable(true);
        dialog.show();
	}
	
	/*
	 ***********************************************************************************
	 * Option Menu:
	 */

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		populateOptionMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Returns true only for MenuO0; any other item falls through to the default handling.
		if (applyOptionMenuChoice(item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void populateOptionMenu(Menu menu) {
		
		// Items
		menu.add(0, MenuO0, 0, R.string.msg_en_menu_02);
	}

	public boolean applyOptionMenuChoice(MenuItem item) {

		switch (item.getItemId())
		{
            case MenuO0: showUpgradePage(); return true;
		}
		return false;
	}

	public void showUpgradePage() {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the upgrade listing through an ACTION_VIEW intent on a market URI.
		intent.setData(Uri.parse("market://details?id=scd.atools.unlock"));
		startActivity(intent);
		
	}

}
