/*
 * Extracts a zip file into dstDirPath on a background thread, passing per-entry progress and the
 * final success flag to an OnUnzipListener. ZipFile is opened only to count entries, and the data
 * is then streamed through ZipInputStream. An entry whose canonical path falls outside the
 * destination is skipped and adds nothing to the progress count.
 */
package com.caltevio.playerlib.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.caltevio.playerlib.util.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UpzipAsyncTask extends AsyncTask<String, Integer, Boolean> {
	
	private static final String TAG = "UpzipAsyncTask"; 
	private String dstDirPath;
	private IOInterface.OnUnzipListener listener;
	
	public UpzipAsyncTask(String dstDirPath, IOInterface.OnUnzipListener listener){
		this.dstDirPath = dstDirPath;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		boolean result = false;
		// Only params[0] is read.
		String zipFilePath = params[0];
		// An empty or null path skips all work, and onPostExecute still reports false.
		if (!TextUtils.isEmpty(zipFilePath)) {
			byte[] buf = new byte[1024];
			// This is held as a double so the progress division keeps its fraction; with ints,
			// 3/12 would give 0.
			double entriesRead = 0;
			FileInputStream fis = null;
			ZipInputStream zis = null;
			try {
				ZipFile zipFile = new ZipFile(zipFilePath);
				
				fis = new FileInputStream(zipFilePath);
				zis = new ZipInputStream(fis);

				ZipEntry entry = null;
				// The count is read before close and then serves as the progress divisor.
				int size = zipFile.size();
				zipFile.close();
				// The trailing separator stops a sibling directory from passing the prefix test.
				// With dst "/data/out", the entry "../out2/x" resolves to "/data/out2/x", which
				// fails to match "/data/out/".
				String canonicalDstDir = new File(dstDirPath).getCanonicalPath() + File.separator;

				while ((entry = zis.getNextEntry()) != null) {

					String fileNameToUnzip = new String(entry.getName()
							.getBytes("utf-8"));
					String fileName = dstDirPath + File.separator
							+ fileNameToUnzip;
					File file = new File(fileName);

					// /#. 대상 폴더 밖을 가리키는 entry 제외
					if (!file.getCanonicalPath().startsWith(canonicalDstDir)) {
						continue;
					}

					if (entry.isDirectory()) {
						// /#. directory 생성
						if (!file.isDirectory()) {
							file.mkdirs();
						}
					} else {
						// /#. Parent directory 생성
						File parentDirectory = file.getParentFile();
						if (parentDirectory != null
								&& !parentDirectory.isDirectory()) {
							parentDirectory.mkdirs();
						}

						// /#. stream으로 File 생성
						FileOutputStream fos = new FileOutputStream(file, false);
						try {
							int bytesReadSize = 0;
							while ((bytesReadSize = zis.read(buf)) > 0) {
								fos.write(buf, 0, bytesReadSize);
							}
							zis.closeEntry();
						} finally {
							fos.flush();
							fos.close();
						}
					}
					
					// Progress counts entries, e.g. the 3rd of 12 entries gives 25.
					entriesRead++;
					int percent = (int) ((entriesRead/size)*100);
					publishProgress(percent);
				}
				
				// Reached only if every entry was handled. An IOException midway leaves the files
				// written so far in place and returns false.
				result = true;
				
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (zis != null)
						zis.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onPostExecute runs on the UI thread, so the listener may touch views; with no listener
		// the result is dropped.
		if(listener!=null)
			listener.onFinish(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(listener!=null)
			listener.onProgressUpdate(values);
	}
}
