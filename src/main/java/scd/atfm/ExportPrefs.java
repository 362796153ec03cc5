/*
 * Activity that, as soon as it is created, copies the app's ATFM_preferences XML file from its
 * private shared_prefs folder to the root of external storage, replacing any earlier copy. It
 * finishes right away with RESULT_OK after a copy, or with RESULT_CANCELED when the source file is
 * missing or any step throws.
 */
package scd.atfm;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ExportPrefs extends Activity {

	private static final String ATFM_PREFS_FILE = "ATFM_preferences";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.exportprefs);

		exportPrefsFileToStorage(ATFM_PREFS_FILE);
	}

	private void exportPrefsFileToStorage(String prefsFile) {

		// filename
		if(!prefsFile.endsWith(".xml")) prefsFile = prefsFile + ".xml";

		try	{
			ApplicationInfo myAppInfo = getApplicationInfo();

			// The file location is built from dataDir/shared_prefs/<name>.
			File xml = new File(myAppInfo.dataDir + File.separator + "shared_prefs" + File.separator + prefsFile);

			File xmlExt = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + prefsFile);

			if(xml.exists()) {

				// Any earlier export is deleted before the new stream is opened.
				if(xmlExt.exists())
					xmlExt.delete();

				FileInputStream fis = new FileInputStream(xml);
				FileOutputStream fos = new FileOutputStream(xmlExt);

				byte[] buffer = new byte[1024];
				int offset = 0;

				while(true) {

					// read returns -1 at end of file; the loop also stops on a 0-byte read.
					offset = fis.read(buffer);

					if(offset <= 0)
						break;

					fos.write(buffer, 0, offset);
				}

				fis.close();
				fos.close();

				setResult(RESULT_OK);
				finish();
			}

			else {

				setResult(RESULT_CANCELED);
				finish();
			}

		} catch(Exception e) {

			// Any failure while opening, reading or writing ends in RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();

		}
	}
}
