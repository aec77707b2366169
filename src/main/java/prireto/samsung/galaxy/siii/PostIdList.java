/* Writes a list of post ids to a file of the app's, one id a line. */
package prireto.samsung.galaxy.siii;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class PostIdList {

	public static void storeList(Context ctx, ArrayList<Integer> ids, String fileName) {
		try {
			OutputStreamWriter out = new OutputStreamWriter(ctx.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
			for (Integer id : ids) out.write(id + "\n");
			out.close();
		} catch (IOException e) {
			Log.w("PostIdList", "Could not store " + fileName + ": " + e);
		}
	}
}
