package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone's storage locations that downloads can go to: the shared Pictures folder, then the
 * app's own folder on each further volume (a removable card), with a label for each.
 */
class StorageLocations {
	static String[] paths = new String[0];
	static String[] names = new String[0];

	static void init(Context context) {
		ArrayList<String> p = new ArrayList<String>();
		ArrayList<String> n = new ArrayList<String>();
		p.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		n.add("Internal storage");
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] == null) continue;
			p.add(dirs[i].getAbsolutePath());
			n.add("SD card" + (i > 1 ? " " + i : ""));
		}
		paths = p.toArray(new String[0]);
		names = n.toArray(new String[0]);
	}
}
