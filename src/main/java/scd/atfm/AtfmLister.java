/*
 * Runs a file search described by the REQUEST extra, lists each match as it arrives, and returns
 * the tapped match to the caller. onCreate registers for the reset broadcast, which onDestroy
 * unregisters, and applies the skin and fullscreen preferences. It then passes a request
 * starting with "search:" to launchSearch, which builds the UI, parses path, criteria and
 * flags, and calls startSearch. startSearch gives Mtd.searchFile a Handler whose messages add
 * result rows or update the bottom status line. The static Mtd.stopSearch flag halts the search;
 * the stop button, back key, item click and a finishing onDestroy all set it.
 */
package scd.atfm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AtfmLister extends Activity {
    
	// Local variables
    private int requestIndex;			private int    skin = 0;
    private ListView listview;			private AtfmLister_ListAdapter adapter;
    /**
     * The same list instance is given to the adapter, so rows the handler adds appear once the
     * ListView is invalidated.
     */
    private List<AtfmLister_ListItem> itemsList;
    private SharedPreferences pref;
    private BroadcastReceiver resetReceiver;
    private ImageView ivBtn0;
    /**
     * Built in code rather than taken from the layout; it stays null until launchSearch runs.
     */
    private TextView tvBottomBar;
    
    // Local constants
    private static final String ATFM_PREFS_FILE	 = "ATFM_preferences";
    private static final String ATFM_OPT_BACKGRD = "ATFM_background";
    private static final String ATFM_OPT_FULLSCR = "ATFM_fullscreen";
	public static final int MenuO0			 = Menu.FIRST + 0;
    
	// --- onCreate
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState){
    	
		super.onCreate(savedInstanceState);
    	
		// Register a receiver so that the activity
    	// finishes on the reset action
		IntentFilter filter = new IntentFilter();
		// Any broadcast with this action finishes the activity, whatever it is showing.
		filter.addAction("scd.atools.ACTION_RESET");
		registerReceiver(resetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){finish();}
		}, filter);
		
		// Set the object for accessing shared memory
        // and get the application settings
        pref = getSharedPreferences(ATFM_PREFS_FILE, Activity.MODE_PRIVATE);
        // Defaults to 0 when unset; only 9 changes colors, both here and in the adapter.
        skin = pref.getInt(ATFM_OPT_BACKGRD, 0);
        
		// Go fullscreen if requested and remove the title
        boolean full = pref.getBoolean(ATFM_OPT_FULLSCR, true);
        if(full) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Must precede setContentView, which here is called later inside launchSearch. A request
        // not starting with "search:" never sets a content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //--- Request detected	----------------------------------------------------------------
		String request = getIntent().getStringExtra("REQUEST");

		// SEARCH mode
		if(request.startsWith("search:"))
			{requestIndex = 0; launchSearch(request);}

    } //- end _onCreate
    

    // --- _onDestroy
    @Override
     public void onDestroy(){
    	// Stops the search only when the activity is really finishing, not when it is destroyed to
    	// be recreated.
    	super.onDestroy();
    	unregisterReceiver(resetReceiver);
    	// Finish() ?
    	if(isFinishing()) stopSearch();
    } // - end _onDestroy
    
    
    // --- _onBackPressed
    @Override
    public void onBackPressed(){
      // The search is stopped before finishing so that no further rows are posted. The cancel
      // result is set only when requestIndex is 3.
      if(requestIndex == 3)
          setResult(Activity.RESULT_CANCELED);
      stopSearch();
      finish();
    } // - end _onBackPressed
    
    
    // --- _launchSearch
    public void launchSearch(String request){
		String payload;
    	    	
		// Prepare UI
	    LayoutInflater inflater 	 =
	    		(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated with no parent, then the status TextView is appended as its last child, below
	    // the list, before the whole tree becomes the content.
	    LinearLayout convertView = (LinearLayout)inflater.inflate(R.layout.atfmlister, null);
	    tvBottomBar = new TextView(this);
	    tvBottomBar.setBackgroundColor(0xd0808080);
	    convertView.addView(tvBottomBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(convertView);
        
        // Admob
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.advtlister_mainlayout);
        // The banner goes into advtlister_mainlayout.
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        mainLayout.addView(adView);
	    AdRequest adrequest = new AdRequest();
	    adView.loadAd(adrequest);

        // Adjust result area color according to Skin
        if(skin == 9){
        	// Skin 9 recolors the top line and clears the bar's background.
        	findViewById(R.id.line_top).setBackgroundColor(0xff6eb4f0);
        	findViewById(R.id.layout_bar).setBackgroundColor(0x00000000);
        }
	 
        // Prepare the ListView and its data source and adapter
        itemsList = new ArrayList<AtfmLister_ListItem>();
        // Mode 1 selects the extended row layout, which also shows the second text and icon.
        adapter   = new AtfmLister_ListAdapter(this, itemsList, 1);
        listview  = (ListView) findViewById(R.id.atfmlister_list);
        listview.setItemsCanFocus(false);
        listview.setFastScrollEnabled(true);
		listview.setAdapter(adapter);
        
        // Adjust options according its mode
    	payload = request.substring(11); // skip the header
    	// Request layout: "search:" at 0–6, a mode char at 7, a case char at 9, and the payload
    	// from index 11. 'C' at 7 means content search (mode 2), anything else means name search
    	// (mode 1); 'Y' at 9 means case-sensitive. The payload is split at its first colon, so
    	// "search:C:Y:/sdcard:a:b" gives path "/sdcard" and criteria "a:b". Criteria may hold
    	// colons but the path may not, and a payload with no colon makes substring(0, -1) throw.
    	String pCriteria = payload.substring(payload.indexOf(":") + 1).trim();
    	// The title shows criteria of up to 12 chars in full; longer ones show "..." and the last
    	// 10 chars, e.g. "abcdefghijklmn" becomes "Find: ...efghijklmn".
    	String pPath     = payload.substring(0, payload.indexOf(":")).trim();        	
        ((ImageView)findViewById(R.id.atfmlister_icon)).setImageResource(R.drawable.icon_glass);
                         
        // Options (top bar)
        TextView tvTitle = (TextView) findViewById(R.id.atfmlister_title);
        // Title
        tvTitle.setText("Find: " +
        	(pCriteria.length()>12 ?
        		"..." + (pCriteria.substring(pCriteria.length()-10)) :
        		pCriteria // whole criteria
        	)
        );
        
        // Stop only raises the flag; matches already listed stay and can still be tapped.
        ivBtn0   = (ImageView) findViewById(R.id.atfmlister_btn0);
        ivBtn0.setImageResource(R.drawable.btn_stop); // STOP
        ivBtn0.setOnClickListener (new View.OnClickListener() {
	        public void onClick(View v) {stopSearch();}
		});
        
        // ListView  OnItemClickListener
        listview.setOnItemClickListener(search_OnItemClickListener);

        // Start the search
        startSearch(pPath, pCriteria,			// Path, Criteria,
			request.charAt(7) == 'C' ? 2 : 1,   // Search mode,
			request.charAt(9) == 'Y');		 	// Criteria Case yes/no
        
	} //- end _launchSearch
    
    
    // --- _startSearch
    public void startSearch(String path, 		// Path
    						String criteria,    		// Criteria
    						int searchMode,			// 1-File Name, 
    													// 2-File Content
                            boolean caseSensitive){    // Criteria Case yes/no
    	// One drawable is shared as the second icon of every result row.
    	Drawable rowIcon = rDrawable(R.drawable.icon_forward);
    	
		// final so that the anonymous Handler below can use it.
		final PackageManager pm = getPackageManager();
		
		// Use a handler to allow background thread
		// to display messages on the main thread 
		Handler h = new Handler() {
            // Created without a Looper, the Handler is bound to the thread that calls startSearch,
            // the main thread from onCreate, so itemsList and the views change only there. Code 0
            // carries the full path of a match. Code 1 carries the path now being scanned. Codes
            // 2, 3 and 4 carry the count text and show finished, stopped or aborted wording.
            public void handleMessage(Message msg) {
				
            	if(msg.what == 0) {
            		String fullPath = (String)msg.obj;
					Drawable icon;

					// Icon choice, in order: a directory gets the folder icon; a zip mime group
					// gets the zip icon; otherwise the first app that answers ACTION_VIEW for that
					// mime supplies the icon; with no such app, the generic file icon is used.
					if (new File(fullPath).isDirectory())
            		    icon = rDrawable(R.drawable.icon_folder); // Directory icon
					else {
						String mime = Mtd.getMimeGroup(fullPath);
						if (mime.equals("application/zip"))
            		        icon = rDrawable(R.drawable.icon_zip);  // ZIP file icon
						else {
						    Intent it = new Intent(Intent.ACTION_VIEW);
					        it.setDataAndType(Uri.parse("file://" + fullPath), mime);
                            // Runs on the handler's thread once for every match that is neither a
                            // directory nor a zip.
                            List<ResolveInfo> appList = pm.queryIntentActivities(it, 0);

                            if(appList.size() > 0){ // ... there are applications for this mime
                                icon = appList.get(0).loadIcon(pm);	// Take the first one
                            } else // ... there are NO applications
                                icon = rDrawable(R.drawable.icon_file);
                        }
                    }

            		// Add list item
            		itemsList.add(new AtfmLister_ListItem(
                                              Mtd.nameOnly(fullPath),
                                              Mtd.pathOnly(fullPath),
                                              icon, rowIcon, skin));
            		// Redraws the rows from the shared list; selecting the last index scrolls so
            		// the newest match stays visible.
            		listview.invalidateViews();
            		listview.setSelection(listview.getCount() - 1); // scroll to the end
              	}
            	if(msg.what == 1)
            		tvBottomBar.setText(" " + rString(R.string.al_src_path) +
            												" " + msg.obj);
            	if(msg.what == 2)
            		tvBottomBar.setText(" " + rString(R.string.al_src_fnsh) +
            												" " + msg.obj +
            												" " + rString(R.string.al_mt_found));
            	if(msg.what == 3)
            		tvBottomBar.setText(" " + rString(R.string.al_src_stop) +
            												" " + msg.obj +
            												" " + rString(R.string.al_mt_found));
            	if(msg.what == 4)
            		tvBottomBar.setText(" " + rString(R.string.al_src_abrt) +
            												" " + msg.obj +
            												" " + rString(R.string.al_mt_found));
            }
        };
		
        // Launch the search...
        Mtd.searchFile(path, 		// Path
                       criteria,    // Criteria
				       searchMode,	// search mode
                       // 1-FileName, 2-FileContent
                       caseSensitive,
                       h);			// Handler
        
    } //- end _startSearch
    
    
    // --- _stopSearch
    public void stopSearch(){
    	// Only sets the static flag on Mtd; stopping is left to the search code that reads it.
    	Mtd.stopSearch = true;
    } //- end _stopSearch
	
    
	// --- _showMessageDialog
	public void showMessageDialog(String msg, String title, String subtitle){

        // Same dialog rules as the guide screen: style 2 with a subtitle, and icon and title only
        // when title is given.
        CustomDialog messageBox;
		// Subtitle?
	    if(subtitle == null)
	        messageBox = new CustomDialog(this, 0);
	    else{
	        messageBox = new CustomDialog(this, 2);
	        messageBox.setSubtitle(subtitle);
	    }
	    // Title and Icon?
	    if(title != null){
	        messageBox.setIcon(R.drawable.icon_info);
	        messageBox.setTitle(title);
	    }
	    messageBox.setMessage(msg);
	    messageBox.setButton1("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {}
	    });
	    messageBox.setCancelable(true);
	    messageBox.show();

	} //- end _showMessageDialog
	
	
	// --- _rString
    public String rString(int resId){
		// Resource lookups that the handler uses for the status wording.
		return getResources().getString(resId);
	}
	
	
	// --- _rDrawable
    public Drawable rDrawable(int resId){
		// Supplies the row icons chosen by the handler.
		return getResources().getDrawable(resId);
	}

	
	// --- search_OnItemClickListener
	protected AdapterView.OnItemClickListener search_OnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			stopSearch();
			// The adapter's getView sets each row view's tag to its entry, so the clicked view
			// yields its own item. The search is stopped first, then the item's second text is
			// returned under ITEM with RESULT_OK.
			AtfmLister_ListItem item = (AtfmLister_ListItem) view.getTag();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("ITEM", item.getText2());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	};
	
	
	// --- onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // Only MenuO0 is handled and yields true; any other id returns false.
        boolean result = false;

        // Manage the activity specific entries
        switch(item.getItemId()){
            case AtfmLister.MenuO0:
                showUpgradePage();
                result = true;
                break;
            default:;
        }

        return result;
    }


    // --- showUpgradePage
    public void showUpgradePage(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store details page for the unlock package through ACTION_VIEW.
        intent.setData(Uri.parse("market://details?id=scd.atfm.unlock"));
        startActivity(intent);
    } // end _showUpgradePage
	
	
} //- end of class
