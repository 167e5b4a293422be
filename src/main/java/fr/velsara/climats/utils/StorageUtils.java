/*
 * Builds paths inside the app's private files directory and reads such a file back as UTF-8 text.
 */
package fr.velsara.climats.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StorageUtils {

	public static Uri getFileUri(Context context, String fileName) {
		// The plain path is parsed as is, so the Uri has no scheme.
		return Uri.parse(context.getFilesDir().getPath() + "/" + fileName);
	}

	public static String getFilePath(Context context, String fileName) {
		return context.getFilesDir().getPath() + "/" + fileName;
	}

	public static String getFileContent(Context context, String fileName) {
		String result = null;
		FileInputStream fis = null;
		BufferedReader br = null;

		try {
			fis = context.openFileInput(fileName);
			br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

			// Instantiate a StringBuilder object to hold the file contents.
			StringBuilder content = new StringBuilder();

			// Read the file's contents and stuff it into the StringBuilder object.
			String line;
			while ((line = br.readLine()) != null) {
				// readLine strips line terminators and nothing re-adds them, so a file holding
				// "a\nb" returns "ab".
				content.append(line);
			}

			result = content.toString();
		} catch (IOException e) {
			// Any IOException, including a missing file, leaves result null.
			e.printStackTrace();
		} finally {
			// The reader is closed first, then the stream, each in its own try so one failing
			// close does not skip the other.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {e.printStackTrace();}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {e.printStackTrace();}
			}
		}
	    

		return result;
	}


}
