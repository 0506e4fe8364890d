/*
 * Joins several WAV recordings into one file on a background thread, then encodes the result to
 * MP3. doInBackground skips each file's header and appends its 16-bit samples to outFile,
 * publishing percent progress after each file. onPostExecute then passes the listener's onFinish
 * the MP3, or the raw merge if encoding fails, or null after an IOException.
 */
package com.caltevio.playerlib.util;

import android.content.Context;
import android.os.AsyncTask;

import com.caltevio.lame.LameMp3Jni;
import com.caltevio.playerlib.util.logger.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileMergeAsyncTask extends AsyncTask<File, Integer, File> {

	private static final String TAG = FileMergeAsyncTask.class.getSimpleName();

	private Context context;
	private IOInterface.OnFileMerge listener;
	private File outFile;
	private boolean isWAV = true;

	public FileMergeAsyncTask(Context context, File outFile, IOInterface.OnFileMerge listener)
	{
		this.context = context;
		this.outFile = outFile;
		this.listener = listener;
	}
	
	public FileMergeAsyncTask(File outFile, IOInterface.OnFileMerge listener)
	{
		this.outFile = outFile;
		this.listener = listener;
	}
	
	@Override
	protected File doInBackground(File... files) {
		try {
			Log.d(TAG, "mergeFile : START");
			// Append mode keeps any bytes already in outFile at its start, with the merged samples
			// following them.
			DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile, true)));
			double loopCount = 0.0d;

			for (File file : files) {
				if (file.exists()) {
					Log.d(TAG, "mergeFile f START : " + file.getName());
					FileInputStream inputStream = new FileInputStream(file);

					// skip the 44-byte WAV header
					if(isWAV) inputStream.skip(44);
					byte[] buffer = new byte[1024];
					int length;

					while ((length =inputStream.read(buffer)) != -1) {
						if(isWAV) {
							for( int i = 0; i < length/2; i ++ ) { // 16bit sample size
								// Each pair is read low byte first and written back by writeShort
								// high byte first.
								short curSample = getShort( buffer[i * 2], buffer[i * 2 + 1]);
								outputStream.writeShort(curSample);
							}
						} else {
							outputStream.writeShort(length);
						}
					}
					inputStream.close();
					loopCount += 1.0d;
					// Only files that exist advance progress. With four inputs, finishing the
					// second gives (2/4)*100 = 50, and a missing file leaves the last value below
					// 100.
					publishProgress((int) ((loopCount / files.length) * 100));
					Log.d(TAG, "mergeFile f END : " + file.getName());
				}
			}
			outputStream.close();

			if(isWAV) {
				LameMp3Jni mp3jni = new LameMp3Jni();
				mp3jni.initEncoder(1, 16000, 16, 1, 2);

				// Without a context, as from the two-argument constructor, the MP3 goes beside
				// outFile.
				File mp3temp = context != null ? IOUtil.getCashPath(context, "mp3")
						: File.createTempFile("merge", ".mp3", outFile.getAbsoluteFile().getParentFile());
				Log.d(TAG, "MP3 FILE FLUSH[START]");
				int ret = mp3jni.encodeFile(outFile.getAbsolutePath(), mp3temp.getAbsolutePath());

				// Only a zero return swaps in the MP3 and deletes the merged PCM file; any other
				// value leaves outFile as the merged PCM.
				if(ret == 0) {
					if(outFile.exists()) outFile.delete();
					outFile = mp3temp.getAbsoluteFile();
				}
				Log.d(TAG, "MP3 FILE FLUSH[END]");
			}
		} catch (IOException e) {
			Log.e(TAG, "mergeFile IOException e : ", e);
			return null;
		}
		return outFile;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if(listener != null) listener.onProgressUpdate(progress);
	}

	protected void onPostExecute(File file) {
		if(listener != null) {
			if(file != null) Log.d(TAG, "mergeFile : " + file.getName());
			else Log.d(TAG, "mergeFile : null");
			listener.onFinish(file);
		}
	}

	// little-endian byte pair to a 16-bit sample
	private short getShort(byte argB1, byte argB2) {
		// The low byte is masked so it is not sign-extended: bytes 0xFF, 0x00 give 255 rather than
		// -1, and bytes 0x34, 0x12 give 0x1234.
		return (short)((argB1 & 0xff) | (argB2 << 8));
	}

}
