/*
 * Extends ApiClient to download restaurant update data into a fixed cache file, resuming after IO
 * errors, and imports the result through the app's DataManager. download is synchronized, so one
 * instance runs one download at a time on the shared update.dat file.
 */
package com.brinotro.diandian.logic;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpStatus;

/**
 * 处理数据自动更新下载的类
 */
public final class UpdateDownloader extends ApiClient {

	/**
	 * 数据自动更新下载的类
	 * @param context 上下文
	 */
	public UpdateDownloader(Context context) {
		this.context = context;
	}

	/**
	 * 更新源文件下载路径
	 */
	public String downloadUrl;
	
	/**
	 * 更新文件的本地保存名称
	 */
	public String fileName;
	
	/**
	 * 更新文件下载是否已经结束
	 */
	public boolean completed = false;
	
	/**
	 * 更新文件下载的状态
	 */
	public int status = -1;
	
	/**
	 * 是否已经取消下载
	 */
	public boolean cancelled = false;
	
	/**
	 * 更新文件下载时的错误信息
	 */
	public String errorMessage = null;
	
	/**
	 * 下载远程的餐厅数据文件，通过断点续传的方式提高成功率
	 * @param restaurantID 下载的餐厅的ID
     * @param lastVersion 目前使用的版本号
     * @param listener 下载文件内容长度的通知对象
     * @return 数据未更新或导入成功时为true，否则为false
	 */
	public synchronized boolean download(String restaurantID, int lastVersion,
			com.brinotro.diandian.api.ApiClient.ProgressListener listener)
			throws UnauthorizedException, IOException {
		// Stays true when the server answers 202, so only an import failure, an unexpected status
		// or repeated IO errors produce false.
		boolean success = true;
		
		// 准备下载临时文件
		File updateFile = new File(context.getCacheDir(), "update.dat");
		
		// 下载
		int MAX_RETRY_COUNT = 5;
		int retryCount = 0;
		boolean append = false;
		do {
			int statusCode = -1;
			// 更新断点下载。为避免网络中断，此处在发生IO错误时持续尝试（最多5次）
			try {
				// The first attempt requests from offset 0; after an IO error the request resumes
				// from the bytes already in the file.
				long downloadedLength = append ? updateFile.length() : 0;
				// After 5 IO errors no request is made and the download counts as failed.
				statusCode = retryCount < MAX_RETRY_COUNT ? resumeRestaurantDownload(
					restaurantID, lastVersion, append, updateFile, downloadedLength, listener) : -1;
			} catch (IOException | NoSuchAlgorithmException iex) {
				// 发生IO错误，修改追加下载标记，持续此过程直到重试5次仍旧失败
				retryCount++;
				append = true;
				continue;
			}

			switch (statusCode) {
			case HttpStatus.SC_OK:
				MyApp app = (MyApp)context.getApplicationContext();
				// An import is impossible without a DataManager, so the download counts as failed.
				success = app.dataStore != null ? app.dataStore.importData(updateFile) : false;
				// The file is deleted only after a 200; on other results it stays in the cache
				// directory.
				updateFile.delete();
				break;
			case HttpStatus.SC_ACCEPTED:
				// 断点下载未结束，继续下载
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				// 401 is reported to the caller as UnauthorizedException instead of as false.
				throw new UnauthorizedException();
			default:
				// 数据更新出错
				success = false;
				break;
			}
			// Any status code, including 202, ends the loop; only caught IO errors repeat it.
			break;
		} while (true);
		return success;
	}
	
	// APP上下文
	private final Context context;

}
