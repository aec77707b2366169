/*
 * Downloads a file (splash and banner images, thumbnails) into splash.PATH under the given name,
 * where the screens read it back. A failed download is logged and leaves no file.
 */
package prireto.samsung.galaxy.siii;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class downloadMan {

	public void DownloadFromUrl(String url, String fileName) {
		try {
			HttpURLConnection con = serverCom.open(url);
			try {
				if (con.getResponseCode() >= 400) throw new IOException("HTTP " + con.getResponseCode());
				byte[] data = serverCom.readAll(con.getInputStream());
				File file = new File(splash.PATH + fileName);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			Log.w("downloadMan", "Could not download " + url + ": " + e);
		}
	}
}
