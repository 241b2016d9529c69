// Stand-in for the web-app runtime (a host program, not rebuilt): Java-serialized objects in the app's private files.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtil {

	public static void deleteFile(Activity activity, String name) {
		activity.getFileStreamPath(name).delete();
	}

	/** The object stored under name, or null when there is none or it can't be read. */
	public static Object readData4Disk(Context context, String name) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(name)));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.close(in);
		}
	}

	public static void saveData2Disk(Context context, Object data, String name) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(name)));
			out.writeObject(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
