/*
 * Static helpers for files and streams: saving a bitmap to a file or fetching one from a URL, and
 * writing text either by overwriting or by appending with a timestamp. Others resolve a content
 * Uri to a path, unzip an archive into a folder, make temp and cache file names, and join files
 * into one output file or into one chained input stream. Several methods turn failures into a null
 * return, while unZip, stringToFile, fileToString and mergeStream throw instead.
 */
package com.caltevio.playerlib.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.caltevio.playerlib.util.logger.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtil {
	private static final String TAG = IOUtil.class.getSimpleName();
	
	public static String bitmapToFile(Context context, File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality)
	{
		if(bitmap != null)
		{
			// The copy is what gets compressed and then recycled in finally, so the caller's
			// bitmap stays usable.
			Bitmap bitmapCopy =  bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmapCopy.compress(format, quality, out);
				// Returns the absolute path once compress has run; an IOException or a null bitmap
				// gives null.
				return file.getAbsolutePath();
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			} finally {
				bitmapCopy.recycle();
			}
		}
		return null;
	}
	
	public static Bitmap bitmapFromURL(String url)
	{
		Bitmap bmpResult = null;
		HttpURLConnection huc = null;
		
		try {
			huc = (HttpURLConnection) new URL(url).openConnection();
	        huc.setDoInput(true);
	        huc.connect();
	        InputStream is = huc.getInputStream();
	        // Null comes back when the connection fails or the stream cannot be decoded as an
	        // image.
	        bmpResult = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} finally {
			if(huc!=null) huc.disconnect();
		}
		
		return bmpResult;
	}
	
	public static void stringToFile(File file, String message) throws IOException 
	{
	    // FileWriter without append overwrites the file, unlike StringToFile below, which appends.
	    FileWriter writer = new FileWriter(file.getAbsoluteFile());
	    BufferedWriter bufferedWriter = new BufferedWriter(writer);
	    bufferedWriter.write(message);
	    bufferedWriter.close();
	}
	
	public String fileToString(String file) {
		try {
            File fl   = new File(file);
            FileInputStream fin  = new FileInputStream(fl);
            Reader r = new InputStreamReader(fin);
            char[] ch = new char[fin.available()];
            r.read(ch);
            r.close();
            return new String(ch);
        } catch(IOException e) {
            // I/O failures surface as an unchecked RuntimeException, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
	}
	
	public static String getRealPathFromURI(Context context, Uri uri) {
	    String result = null;
	    try
	    {
		    String[] proj = {MediaStore.Images.Media.DATA};
		    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    result = cursor.getString(column_index);
		    cursor.close();
	    }
	    catch (Exception e)
	    {
	    	// Any failure, including a query that returns no cursor, falls back to the Uri's own
	    	// path.
	    	result = uri.getPath();
	    }

	    return result;
	}
	
	// Logfile
	public static void StringToFileLog(String message)
	{
		File file = new File(Environment.getDataDirectory() + "/AppFactoryLog.txt");
		IOUtil.StringToFile(file, message);
	}

	public static void StringToFile(File file, String message)
	{
		// Each entry becomes epoch milliseconds, a space, the message and a newline, and is
		// appended to the end of the file.
		message = System.currentTimeMillis() + " " + message + "\n";
		try {
		    FileOutputStream fOut = new FileOutputStream(file, true);
	
		    fOut.write(message.getBytes());
		    fOut.flush();
		    fOut.close();
		} catch (IOException e) {
		    // Write failures are only printed and never reach the caller.
		    e.printStackTrace();
		}
	}

	public static void unZip(String zipFile, String targetDir) throws IOException {
		int BUFFER = 1024;
		String strEntry;

		FileInputStream fileInputStream = new FileInputStream(zipFile);
		ZipInputStream zipInputstream = new ZipInputStream(fileInputStream);
		// Every extracted path must start with this canonical prefix. The trailing separator stops
		// a sibling folder such as "out2" from matching "out".
		String targetPath = new File(targetDir).getCanonicalPath() + File.separator;

		ZipEntry entry;
		try {
			while ((entry = zipInputstream.getNextEntry()) != null) {

				// strEntry할당
				strEntry = entry.getName();

				// newStrEntry 에 strEntry / 폴더로 대체하여 할당
				String newStrEntry = targetDir + File.separator + new String(strEntry.getBytes("utf-8"));

				// 폴더 결로 File 객체 생성
				File fileTarget = new File(newStrEntry);

				// 대상 폴더 밖을 가리키는 항목은 건너뜀
				if (!fileTarget.getCanonicalPath().startsWith(targetPath)) {
					// For example, an entry named "../x" resolves outside targetDir and is
					// skipped.
					continue;
				}

				// ZipEntry가 디렉토리 일경우
				if (entry.isDirectory()) {
					// 디렉토리가 아닐 경우
					if (!fileTarget.isDirectory()) {
						// 디렉토리 생성
						fileTarget.mkdirs();
					}
					// ZipEntry 가 파일 일경우
				} else {
					// zip 파일의 압축을 해제 한다..

					File fileParent = fileTarget.getParentFile();
					// 부모 디렉토리가 있고 실제 존재 하지 않을 경우
					if (fileParent != null && !fileParent.isDirectory()) {
						// 디렉토리 생성
						fileParent.mkdirs();
					}

					// FileOutputStream 객체 생성
					FileOutputStream fos = new FileOutputStream(fileTarget, false);

					int count;
					byte data[] = new byte[BUFFER];
					try {
						// 압출된 내용이 없을때 까지
						while ((count = zipInputstream.read(data, 0, BUFFER)) > 0) {
							// 덮어쓰기
							fos.write(data, 0, count);
						}
						// zip 객체의 작업 수행이 종료
						zipInputstream.closeEntry();
					} finally {
						// 스트림 flush 및 close
						fos.flush();
						fos.close();
					}

				}
			}
		} finally {
			// These closes run even when an entry fails, so the archive is released before the
			// IOException propagates.
			zipInputstream.close();
			fileInputStream.close();
		}
	}

	public static Uri getTempUri() {
		// Wraps the result of getTempFile as a file Uri.
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Creates an empty, uniquely timestamped .zip file in external storage. Returns null when that
	 * storage is not mounted or the file cannot be created.
	 */
	public static File getTempFile() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String fileName = System.currentTimeMillis() + ".zip";
			File file = new File(Environment.getExternalStorageDirectory(), fileName);
			try {
				file.createNewFile();
			} catch (IOException e) {
				return null;
			}
			return file;
		} else {
			return null;
		}
	}

	public static File getCashDir(Context context){
		return context.getCacheDir();
	}

	public static File getCashPath(Context context, String suffix){
		if(context != null) {
			Date date = new Date(System.currentTimeMillis());
			// The name is the current time with milliseconds padded to four digits, e.g. 7 ms
			// becomes "0007", so two calls in the same millisecond get the same name; a null
			// context returns null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
			return new File(context.getCacheDir(), sdf.format(date) + "." + suffix);
		} else
		return null;
	}

	public static File mergeFile(Context context, File file1, File file2, File outputFile){
		try {
			FileInputStream file1Stream = new FileInputStream(file1);
			FileInputStream file2Stream = new FileInputStream(file2);

			// Both inputs are read back to back through one SequenceInputStream and copied 1 KB at
			// a time. outputFile is overwritten, and any IOException returns null.
			SequenceInputStream seqIS = new SequenceInputStream(file1Stream, file2Stream);
			FileOutputStream out = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int len;
			while ((len = seqIS.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.flush();
			out.close();
			seqIS.close();
			file1Stream.close();
			file2Stream.close();

			return outputFile;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static File mergeFile(Context context, File outputFile, File... f){
		try {
			Log.d(TAG, "mergeFile : START");
			// Append mode keeps what outputFile already held, and each existing input is added in
			// order while missing ones are skipped. Bytes are copied one read call at a time.
			FileOutputStream outputStream = new FileOutputStream(outputFile, true);

			for (File file : f) {
				Log.d(TAG, "mergeFile : " + file.getName());
				if (file.exists()) {
					FileInputStream inputStream = new FileInputStream(file);
					int nxb;
					while ((nxb = inputStream.read()) != (-1)) {
						outputStream.write(nxb);
					}
					inputStream.close();
				}
				Log.d(TAG, "mergeFile END : " + file.getName());
			}
			outputStream.close();
			return outputFile;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Chains the files into one SequenceInputStream, in the order given; the caller closes it.
	 */
	public static SequenceInputStream mergeStream(File... f) throws IOException {
		FileInputStream inputStream = null;
		FileInputStream inputStream2 = null;
		SequenceInputStream inputStreams = null;

		for (File file : f) {
			Log.d(TAG, "mergeStream : " + file.getName());
			// The first file is held until a second one arrives, and each later file wraps the
			// chain so far, so files a, b and c become Seq(Seq(a, b), c).
			if (inputStream == null){
				inputStream = new FileInputStream(file);
				Log.d(TAG, "mergeStream : continue");
			} else {
				inputStream2 = new FileInputStream(file);
				if (inputStreams == null)
					inputStreams = new SequenceInputStream(inputStream, inputStream2);
				else
					inputStreams = new SequenceInputStream(inputStreams, inputStream2);
				Log.d(TAG, "mergeStream : end");
			}
		}
		if (inputStreams == null)
			inputStreams = new SequenceInputStream(inputStream, new ByteArrayInputStream(new byte[0]));
		return inputStreams;
	}
}
