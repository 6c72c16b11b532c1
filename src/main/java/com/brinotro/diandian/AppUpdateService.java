/*
 * Downloads an app package on a background thread while a foreground notification shows its
 * progress, then launches the system installer on the file. onStartCommand starts one download
 * when "action_download_app" arrives and none is running. "action_stop_download" clears the
 * downloading flag, which the progress listener then reports to ApiClient as false. The main
 * thread and the download thread share that flag. The task stops the service and clears the flag
 * when it ends.
 */
package com.brinotro.diandian;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.util.Logger;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * app更新Service
 */
public class AppUpdateService extends Service {
	
	/**
	 * A value of 0 makes the task send the installed version code; any other value sends 0.
	 */
	private int appType = 0;	// 下载的app类型，默认为当前app
	
	private Notification notification;
	private boolean downloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		// The ongoing flag keeps the notification from being cleared by the user while the
		// download runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(
				getPackageName(), R.layout.download_remote_view_layout);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if ("action_download_app".equals(action)) {
			// appType is overwritten even when a download is already running and no new one
			// starts.
			appType = intent.getIntExtra("app_type", 0);
			if (!downloading) {
				downloading = true;
				// Notification id 1 is reused by the progress listener, so each progress repost
				// replaces this notification.
				startForeground(1, notification);
				new Thread(downloadTask).start();
			}
		} else if ("action_stop_download".equals(action)) {
			if (downloading) {
				downloading = false;
				stopForeground(true);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Runnable downloadTask = new Runnable() {
		
		@Override
		public void run() {
			ApiClient apiClient = new ApiClient();
			try {
				// 确定文件路径; before Android 7 the installer reads only file:// paths, so only there the file is world-readable
				boolean shared = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
				// Opening and closing the file creates or truncates it with the chosen mode before
				// the download writes to it by path.
				openFileOutput("app.apk", shared ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE).close();
				File downloadedFile = new File(getFilesDir(), "app.apk");
				downloadedFile.deleteOnExit();
				
				// 获取已安装的app的版本号
				int versionCode;
				// The installed version code is passed to downloadAppPackage only for the current
				// app.
				if (appType == 0) {
					versionCode = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode;
				} else {
					versionCode = 0;
				}
				
				// 下载app包
				int code = apiClient.downloadAppPackage(
						versionCode, appType, downloadedFile, progressListener);
				// Only HTTP 200 opens the installer; any other code ends the task without further
				// action.
				if (code == HttpURLConnection.HTTP_OK) {
					// On Android 7 and later the file goes out as a content URI whose authority is
					// the package name plus ".files". FLAG_GRANT_READ_URI_PERMISSION lets the
					// installer read it.
					Uri uri = shared ? Uri.fromFile(downloadedFile)
							: FileProvider.getUriForFile(AppUpdateService.this, getPackageName() + ".files", downloadedFile);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// Service, not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
			} catch (Exception e) {
				Logger.getInstance().logLevel("AppUndateService.Runnable", 
						e.getMessage(), 'w');
			} finally {
				// The finally block runs even after an exception, so a failed download never
				// leaves the service running or the flag stuck true.
				stopSelf();
				downloading = false;
			}
		}
	};
	
	private ApiClient.ProgressListener progressListener = new ApiClient.ProgressListener() {
		
		// This starts at 0, so the first progress callback always updates the notification.
		private long lastUpdateTime = 0;
		
		@Override
		public boolean onProgress(long currentValue, long totalValue) {
			if (downloading) {
				// Updates are throttled to at most one per second. For example, callbacks at 0,
				// 400 and 1200 ms after start refresh the bar only at 0 and 1200.
				if (System.currentTimeMillis() - lastUpdateTime > 1000) {
					notification.contentView.setProgressBar(
							R.id.progressbar, (int)totalValue, (int)currentValue, false);
					startForeground(1, notification);
					lastUpdateTime = System.currentTimeMillis();
				}
				return true;
			} else {
				// This false is returned once the stop action has cleared the flag.
				return false;
			}
		}
	};
	
}
