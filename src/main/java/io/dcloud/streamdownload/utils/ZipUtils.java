package io.dcloud.streamdownload.utils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class ZipUtils {

	/** Unzips every entry of zipFile under folderPath (created if missing), overwriting files. */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		io.dcloud.common.util.ZipUtils.upZipFile(zipFile, folderPath);
	}
}
