package scd.atfm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * A simple text viewer/editor.
 */
public class PlainText extends Activity {

	// EditText
	private EditText box;

	// Menu ID's
	public static final int Menu0 = Menu.FIRST;
	public static final int Menu1 = Menu.FIRST + 1;
	public static final int Menu2 = Menu.FIRST + 2;
	public static final int Menu3 = Menu.FIRST + 3;
	public static final int Menu4 = Menu.FIRST + 4;
	public static final int Menu5 = Menu.FIRST + 5;

	// Font properties
	private int dip = 10;

	// Configuration
	private boolean wrap = true;
	private boolean canSave = true;
	private boolean hasChanged = false;

	// File to open
	private String file;

	/**
	 * Convert dps to pixels.
	 */
	public int dip(int dp) {

		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		return (int)(dp * scale);
	}

	/**
	 * Initial setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.plaintext);

		// Retrieve the data to open
		file = getIntent().getStringExtra("PATH");

		if(file == null) {

			file = getIntent().getData().getEncodedPath();
			file = Uri.decode(file);
		}

		setTitle(getTitle() + ": " + file);

		// Prepare Mtd class for root if needed
		SharedPreferences settings = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		Mtd.open(settings.getBoolean("AT_root", true));

		// Find EditText View
		box = (EditText)findViewById(R.id.box);
		box.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip(dip));

		try {

			box.setText(open(file));

		} catch(Exception e) {

			Toast.makeText(getApplicationContext(), "Cannot open: please check file permissions", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Intercept backpress.
	 */
	@Override
	public void onBackPressed() {

		setResult(hasChanged ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	/**
	 * Return true if something is very likely to be binary.
	 */
	public boolean testBin(String text) {

		int count = 0;

		for(int i = 0; (i < 512) && (i < text.length()); i++) {

			char ch = text.charAt(i);

			if(!(Character.isWhitespace(ch)) && Character.isISOControl(ch))
				count++;

			if(count >= 5)
				return true;
		}

		return false;
	}

	/*
	 * Try to open a file whose size string has at most six digits.
	 */
	public String open(String path) {

		canSave = true;
		String txt = "";

		String size = "";
		try { size = Mtd.getFileInfo(path)[4]; } catch (Exception w) {}

		// Size text
		if(size.length() > 6) {

			canSave = false;
			Toast.makeText(getApplicationContext(), rString(R.string.pt_err_size), Toast.LENGTH_LONG).show();
		}

		// Load normal
		else {

			// Drop double quotes around the path
			if(path.length() > 1 && path.startsWith("\"") && path.endsWith("\""))
				path = path.substring(1, path.length() - 1);

			// Read & test
			String out = Mtd.exec("cat " + shellQuote(path));
			if(out.equals(Mtd.ERR)) {
				canSave = false;
				out = "";
			}
			else canSave = !testBin(out);

			txt = out;
		}

		return txt;
	}

	/**
	 * Wrap a string in single quotes for the shell.
	 */
	private static String shellQuote(String s) {

		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Try to save EditText contents.
	 */
	public boolean save(String path) {

		boolean success = true;

		Mtd.remountDirFS(Mtd.pathOnly(path), "rw");

		try {

			String text = box.getText().toString();

			try (FileOutputStream output = new FileOutputStream(path)) {
				output.write(text.getBytes());
			}

		} catch(Exception e) {

			Toast.makeText(getApplicationContext(), rString(R.string.pt_err_save), Toast.LENGTH_LONG).show();
			success = false;
		}

		Mtd.restoreDirFS();

		return success;
	}

	/**
	 * Populate initial menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		populateMenu(menu);
		menu.getItem(3).setEnabled(canSave);
		menu.getItem(4).setEnabled(canSave);
		return(super.onCreateOptionsMenu(menu));
	}

	/**
	 * Propagate event to handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return(applyMenuChoice(item) || super.onOptionsItemSelected(item));
	}

	/**
	 * Menu items.
	 */
	public void populateMenu(Menu menu) {

		menu.add(0, Menu0, 0, rString(R.string.pt_btn_wrap));
		menu.add(0, Menu1, 1, rString(R.string.pt_btn_szup));
		menu.add(0, Menu2, 2, rString(R.string.pt_btn_szdw));
		menu.add(0, Menu3, 3, rString(R.string.str_save) + "&" + rString(R.string.str_exit));
		menu.add(0, Menu4, 4, rString(R.string.str_save));
		menu.add(0, Menu5, 5, rString(R.string.str_exit));
	}

	/**
	 * Actions if a menu item is used.
	 */
	public boolean applyMenuChoice(MenuItem item) {

		switch(item.getItemId()) {

			case Menu0: {

				box.setHorizontallyScrolling(wrap);
				wrap = !wrap;

				return true;
			}

			// Increase text size
			case Menu1: {

				dip += 1;
				box.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip(dip));

				return true;
			}

			// Reduce text size
			case Menu2: {

				dip -= 1;
				box.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip(dip));

				return true;
			}

			// Save & exit
			case Menu3: {

				hasChanged = save(file) || hasChanged;

				setResult(hasChanged ? RESULT_OK : RESULT_CANCELED);
				finish();

				return true;
			}

			// Save
			case Menu4: {

				hasChanged = save(file) || hasChanged;

				return true;
			}

			// Exit
			case Menu5: {

				setResult(hasChanged ? RESULT_OK : RESULT_CANCELED);
				finish();

				return true;
			}
		}

		return false;
	}

	/**
	 * Utility, get resource string
	 */
	public String rString(int s) {

		return(getResources().getString(s));
	}
}
