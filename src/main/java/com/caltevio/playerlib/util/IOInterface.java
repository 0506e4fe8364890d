/*
 * Callback contracts for background unzip and file-merge work: progress values during the work,
 * then a completion call.
 */
package com.caltevio.playerlib.util;

import java.io.File;

public interface IOInterface {
	
	public interface OnUnzipListener {
	    void onProgressUpdate(Integer... values);
	    void onFinish(boolean unzip);
	}
	
	public interface OnFileMerge {
	    void onProgressUpdate(Integer... values);
	    void onFinish(File file);
	}
}
