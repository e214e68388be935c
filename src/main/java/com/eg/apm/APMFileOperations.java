package com.eg.apm;

import java.io.File;

/**
 * File operations on the APM files.
 */
public class APMFileOperations {

	/**
	 * Deletes the file at path; false when it was not there or could not be deleted.
	 */
	public boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			APMUtils.btmLogger.debug("[APMFileOperations] {} not found to delete", path);
			return false;
		}
		boolean deleted = file.delete();
		if (!deleted) {
			APMUtils.btmLogger.warn("[APMFileOperations] Unable to delete {}", path);
		}
		return deleted;
	}
}
