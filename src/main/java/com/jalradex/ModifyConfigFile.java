/*
 * Records the file's modification time at markLoaded; isOutOfDate is true before the first
 * markLoaded and after any later change.
 */
package com.jalradex;

import java.io.File;

public class ModifyConfigFile extends File {

	private long mLoadedtime = -1;

	public ModifyConfigFile(String filename) {
		super(filename);
	}

	public boolean isOutOfDate() {
		long lastModified = lastModified();
		return mLoadedtime < 0 || lastModified > mLoadedtime;
	}

	public void markLoaded() {
		mLoadedtime = lastModified();
	}

}
