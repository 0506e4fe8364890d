/*
 * Base for activities that forces a full-screen, screen-on, sensor-landscape window and records
 * itself as the application's current activity while resumed. A toast is shown whenever a download
 * completes while the activity is in the foreground. On destroy it drops that current-activity
 * reference only if it still points here, then recycles the view tree. Back presses on
 * StudyActivity ask for confirmation; on confirm, the cache directory is emptied and every
 * activity in the task is closed.
 */
package com.caltevio.playerlib.com;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.StudyActivity;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.IOUtil;
import com.caltevio.playerlib.util.RecycleUtils;

import java.io.File;

public class BaseActivity extends AppCompatActivity {

	protected BaseApplication mApp = null;

	protected FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails at runtime unless the manifest's application class is BaseApplication or
		// a subclass of it.
		mApp = (BaseApplication)getApplication();
		// A window feature must be requested before any content view is set, so it has to happen
		// here, ahead of a subclass's setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onResume() {

		// The receiver is registered on every resume and removed in onPause, so the toast appears
		// only while this activity is in front. The two calls must stay paired, because
		// unregistering a receiver that is not registered throws.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(completeReceiver, filter);

		super.onResume();
		BaseApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(completeReceiver);
	}

	@Override
	public void onBackPressed() {
		// This is an exact class match, so subclasses of StudyActivity fall through to the default
		// back behaviour.
		if (getClass().equals(StudyActivity.class)) {
			DpUtil.alert(this,
					R.string.label_exit,
					R.string.label_cancel,
					getString(R.string.msg_exit),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialogInterface, int i) {
							clearCashDirectory();
							finishAffinity();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					}
			);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		clearReferences();
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only direct children are changed; children of nested groups keep their state.
	 */
	protected void setGroupEnabled(ViewGroup group, boolean flag){
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			v.setEnabled(flag);
		}
	}

	private void clearReferences(){
		Activity currActivity = BaseApplication.getCurrentActivity();
		// Comparing first means a newer activity, already resumed and recorded, is not cleared
		// when an older one is destroyed.
		if (currActivity != null && currActivity.equals(this))
			BaseApplication.setCurrentActivity(null);
	}

	private final static String TAG = BaseActivity.class.getSimpleName();

	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, context.getResources().getString(R.string.msg_download), Toast.LENGTH_SHORT).show();
		}

	};

	protected File getPlayerDir() {
		return this.getFilesDir();
	}

	protected void clearCashDirectory() {
		final File dir = IOUtil.getCashDir(this);
		if (dir != null) {
			for (File file : dir.listFiles()) {
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
}
