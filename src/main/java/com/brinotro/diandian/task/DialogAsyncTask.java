/*
 * Base AsyncTask that wraps a job in a cancelable spinner dialog: onPreExecute shows it,
 * onPostExecute and onCancelled dismiss it, and cancelling the dialog or pressing Back cancels the
 * task with interruption. Subclasses use taskType and callback to report results.
 */
package com.brinotro.diandian.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

public class DialogAsyncTask<ParamsT, ProgressT, ResultT> 
							extends AsyncTask<ParamsT, ProgressT, ResultT> 
							implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {

	protected Context context;
	protected TaskCallback callback;
	protected int taskType;
	
	protected ProgressDialog progressDialog = null;

	/**
	 * Creates no dialog, so progressDialog stays null and the null checks in the lifecycle methods
	 * skip showing or dismissing it.
	 */
	public DialogAsyncTask(Context context, TaskCallback callback, byte unused) {
		this.context = context;
		this.taskType = 0;
		this.callback = callback;
	}
	
	public DialogAsyncTask(Context context, TaskCallback callback) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Only Back or a cancel can close the dialog; touches outside it are ignored.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.setOnKeyListener(this);

		this.callback = callback;
	}

	@Override
	protected ResultT doInBackground(ParamsT... params) {
		return null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			cancel(true);
			dialog.dismiss();
		}

		// Returning false lets the dialog still process the key itself.
		return false;
	}

	@Override
	protected void onPostExecute(ResultT result) {
		super.onPostExecute(result);
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		if (null != progressDialog) {
			progressDialog.show();
		}
		super.onPreExecute();
	}
}
