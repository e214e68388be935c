package com.eg.apm;

import com.eg.IniFile;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out an APM file to one caller at a time, so threads writing the same file take turns.
 * Others asking for the same path wait until the holder calls releaseInstance.
 */
public final class EgApmFilesSync {

	private static final Set<String> inUse = new HashSet<String>();

	private EgApmFilesSync() {
	}

	/**
	 * Waits until no one holds the file at path, then gives it, loaded afresh.
	 */
	public static IniFile getInstance(String path) {
		synchronized (inUse) {
			while (inUse.contains(path)) {
				try {
					inUse.wait();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while waiting for " + path, ie);
				}
			}
			inUse.add(path);
		}
		return new IniFile(path);
	}

	public static void releaseInstance(IniFile file) {
		synchronized (inUse) {
			inUse.remove(file.getPath());
			inUse.notifyAll();
		}
	}
}
