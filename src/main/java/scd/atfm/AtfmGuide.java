/*
 * Shows a help page for one tool, chosen by the ToolID string in the launching intent, with an ad
 * banner and a one-entry options menu. onCreate reads the fullscreen flag from the shared
 * preferences, sets up the window, then fills the title, icon and three text views. Menu creation
 * goes through populateOptionMenu, and menu selection goes through applyOptionMenuChoice, which
 * opens the store page for the single entry. showMessageDialog is a separate helper for a simple
 * Ok dialog.
 */
package scd.atfm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AtfmGuide extends Activity {

    // Local constants
    private static final String ATFM_PREFS_FILE           = "ATFM_preferences";
    /**
     * Boolean key in the preferences file; when absent, the window goes fullscreen, because
     * onCreate reads it with default true.
     */
    private static final String ATFM_OPT_FULLSCR          = "ATFM_fullscreen";
    private SharedPreferences pref;

    // Constants
    public static final int    MenuO0                 = Menu.FIRST + 0;


    // --- onCreate
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Same private preferences file that AtfmLister reads, so both activities share the
        // fullscreen setting.
        pref = getSharedPreferences(ATFM_PREFS_FILE , Activity.MODE_PRIVATE);

        // Go fullscreen if requested and remove the title
        boolean full = pref.getBoolean(ATFM_OPT_FULLSCR, true);
        if(full) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Window features must be requested before setContentView on the next line, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.atfmguide);

        // Admob
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.atfmguide_mainlayout);
        // The banner is appended as the last child of the main layout, so it appears after the
        // layout's own views.
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        mainLayout.addView(adView);
        AdRequest adrequest = new AdRequest();
        adView.loadAd(adrequest);

        // Set the UI
        ImageView iv = (ImageView) findViewById(R.id.atfmguide_icon);
        TextView t0 = (TextView) findViewById(R.id.atfmguide_title);
        TextView t1 = (TextView) findViewById(R.id.atfmguide_content1);
        TextView t2 = (TextView) findViewById(R.id.atfmguide_content2);
        TextView t3 = (TextView) findViewById(R.id.atfmguide_content3);

        // Set title, icon and content
        String toolID = getIntent().getStringExtra("ToolID");
        t0.setText("AT " + toolID);
        if(toolID.equals("File Manager")){
            iv.setImageResource(R.drawable.icon_folder);
            t1.setText(R.string.guide_en_fm_00);
            t2.setText(R.string.guide_en_fm_01);
            t3.setText(R.string.guide_en_fm_02);
        }


    } // end _onCreate


    // --- showMessageDialog
    public void showMessageDialog(String msg, String title, String subtitle) {

        // Style 0 is used without a subtitle and style 2 with one. The icon and title are set only
        // when title is non-null, so a call with just msg gives a bare message box.
        CustomDialog messageBox;
        // Subtitle?
        if (subtitle == null)
            messageBox = new CustomDialog(this, 0);
        else {
            messageBox = new CustomDialog(this, 2);
            messageBox.setSubtitle(subtitle);
        }
        // Title and Icon?
        if (title != null) {
            messageBox.setIcon(R.drawable.icon_info);
            messageBox.setTitle(title);
        }
        messageBox.setMessage(msg);
        // The listener body is empty, so pressing Ok runs no action of this activity.
        messageBox.setButton1("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        messageBox.setCancelable(true);
        messageBox.show();

    } // end _showMessageDialog


    // --- onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The entry is added before the superclass call, whose result decides whether the menu is
        // shown.
        populateOptionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    } // end onCreateOptionsMenu


    // --- onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Short-circuits: the superclass sees the item only when applyOptionMenuChoice returns
        // false.
        return applyOptionMenuChoice(item) ||
                super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected


    // --- populateOptionMenu
    public void populateOptionMenu(Menu menu){
        // Add this tool menu entries to the activity menu
        menu.add(Menu.NONE, MenuO0, Menu.NONE, R.string.msg_en_menu_02);
    }


    // --- applyOptionMenuChoice
    public boolean applyOptionMenuChoice(MenuItem item){
        // Only MenuO0 is handled and yields true; any other id leaves false so the superclass
        // handles it.
        boolean result = false;

        // Manage the activity specific entries
        switch(item.getItemId()){
            case AtfmGuide.MenuO0:
                showUpgradePage();
                result = true;
                break;
            default:;
        }

        return result;
    }


    // --- showUpgradePage
    public void showUpgradePage(){
        // Uses the market scheme with ACTION_VIEW; if no installed app handles that scheme,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=scd.atfm.unlock"));
        startActivity(intent);
    } // end _showUpgradePage

} // end of class
