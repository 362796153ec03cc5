package scd.atfm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Licence agreement shown when FileMan starts, until the user accepts it. Accepting stores that
 * in the preferences, so later starts skip it; refusing it, or Back, closes the activity. The
 * text is the asset EULA.
 */
public class Eula {

	private static final String ATFM_PREFS_FILE = "ATFM_preferences";
	private static final String ATFM_EULA_ACCEPTED = "ATFM_eula";
	private static final String ASSET_EULA = "EULA";

	/**
	 * Shows the agreement unless it was accepted before.
	 */
	public static void show(final Activity activity) {

		final SharedPreferences pref = activity.getSharedPreferences(ATFM_PREFS_FILE, Activity.MODE_PRIVATE);
		if (pref.getBoolean(ATFM_EULA_ACCEPTED, false))
			return;

		CustomDialog dialog = new CustomDialog(activity, 1);
		dialog.setIcon(R.drawable.icon_info);
		dialog.setTitle("License agreement");
		dialog.setMessage(readEula(activity));
		dialog.setButton1("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pref.edit().putBoolean(ATFM_EULA_ACCEPTED, true).commit();
			}
		});
		dialog.setButton2("Refuse", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	private static String readEula(Activity activity) {

		StringBuilder text = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
			String line;
			while ((line = in.readLine()) != null)
				text.append(line).append('\n');
			in.close();
		} catch (Exception e) {
		}
		return text.toString().trim();
	}
}
