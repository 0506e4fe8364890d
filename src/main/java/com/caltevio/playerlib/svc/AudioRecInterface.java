/*
 * Declares negative error codes and two callback contracts: one reports a task's progress and end
 * of stream and delivers its RoseEngResult, the other receives a string message for each
 * recording, paragraph, chunk, mic volume, creation, upload and merge event.
 */
package com.caltevio.playerlib.svc;

import com.caltevio.roseeng.RoseEngResult;

public interface AudioRecInterface {

	int ERR_LICENSE = -1;
	int ERR_CREATE 	= -2;
	int ERR_SET_TEXT= -3;
	int ERR_INIT 	= -4;

	public interface IRecTaskListener {
	    public void onProgressEOS(double progress);
	    public void onProgressUpdate(double total);
	    public void onShowProgressEOS();
	    public void onResult(RoseEngResult result);
	}

	public interface IHybridListener {
		public void onStartRecord(String message);
		public void onStopRecord(String message);
		public void onStartParagraph(String message);
		public void onStopParagraph(String message);
		public void onStartChunk(String message);
		public void onStopChunk(String message);
		public void onGetMicVolume(String message);
		public void onSetMicVolume(String message);
		public void onCreateRose(String message);
		public void onUploadFile(String message);
		public void onMergeFile(String message);
	}
	
}
