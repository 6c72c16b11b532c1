/*
 * Runs order-taker user operations against the server on a background thread while a progress
 * dialog is shown. Each public method sets taskType and the dialog text, then calls execute.
 * doWork switches on taskType to call the matching method on the app's shared UpdateDownloader,
 * and onPostExecute passes taskType back to the callback with either the value or the error. An
 * AsyncTask runs only once, so each operation needs a new UserTask.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.util.Md5Utils;

/**
 * 包含数据访问操作的后台异步任务类
 */
public final class UserTask extends DialogAsyncTask {

	/**
	 * 构造函数
	 * @param context 上下文
	 * @param callback 任务结果回调处理对象
	 */
	public UserTask(Context context, TaskCallback callback) {
		super(context, callback);
	}

	/**
	 * 提交定货员用户信息，添加新用户
	 * @param employee 定货员用户信息
	 * @see TaskCallback#handleResult(int,Object)
	 */
	public final void submit(Employee employee) {
		// taskType codes: 1 submit, 2 update, 3 delete, 5 register, 6 load. No method in this
		// class sets 4.
		taskType = 1;
		progressDialog.setMessage("\u6b63\u5728\u63d0\u4ea4\u6570\u636e\u2026\u2026");
		execute(employee);
	}

	/**
	 * 用户在本机上注册绑定定货员用户
	 * @param employee 定货员用户信息
	 * @param password 用户密码
	 * @param validateCode 验证码
	 * @see TaskCallback#handleResult(int,Object)
	 */
	public final void register(Employee employee, String password, String validateCode) {
		taskType = 5;
		progressDialog.setMessage("\u6b63\u5728\u6ce8\u518c\u2026\u2026");
		execute(employee, password, validateCode);
	}

	/**
	 * 从服务器加载定货员用户列表
	 * @param restaurantID 商户ID
	 * @see TaskCallback#handleResult(int,Object)
	 */
	public final void load(String restaurantID) {
		taskType = 6;
		progressDialog.setMessage("\u6b63\u5728\u52a0\u8f7d\u2026\u2026");
		execute(restaurantID);
	}

	/**
	 * 更新定货员用户信息
	 * @param employee 定货员用户信息
	 * @see TaskCallback#handleResult(int,Object)
	 */
	public final void update(Employee employee) {
		taskType = 2;
		progressDialog.setMessage("\u6b63\u5728\u66f4\u65b0\u2026\u2026");
		execute(employee);
	}

	/**
	 * 删除定货员用户信息
	 * @param employeeID 定货员用户ID
	 * @see TaskCallback#handleResult(int,Object)
	 */
	public final void delete(String employeeID) {
		taskType = 3;
		progressDialog.setMessage("\u6b63\u5728\u5220\u9664\u2026\u2026");
		execute(employeeID);
	}

	/**
	 * @see AsyncTask#doInBackground(Object[])
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		return doWork(params);
	}

	/**
	 * @see AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected final void onPostExecute(Object result) {
		// The cast holds because doWork always returns a Result.
		Result<Object> r= (Result<Object>)result;
		// The base class finishes first; then exactly one callback method runs, handleError if an
		// exception was caught, otherwise handleResult.
		super.onPostExecute(r);
		if (r.error != null)
			callback.handleError(taskType, r.error);
		else
			callback.handleResult(taskType, r.value);
	}

	/**
	 * 在后台线程中执行具体的数据访问操作
	 * @param params 数据处理所需要的参数列表
	 * @return 线程执行状态（执行结果，或异常信息）
	 */
	private Result<Object> doWork(Object... params) {
		Result<Object> result = new Result<Object>();
		// Every task uses the single downloader held by MyApp.
		UpdateDownloader downloader = ((MyApp)context.getApplicationContext()).downloader;
		try {
			Object value = null;
			// A taskType matching no case leaves value null, which is passed to handleResult.
			switch (taskType) {
			case 1: // submit();
				Employee employee = (Employee)params[0];
				// The hash covers the name followed by the password; for name "a" and password
				// "b", the input is "ab".
				value = downloader.addUser(
					employee,
					Md5Utils.md5(employee.name + employee.password));
				break;
			case 2: // update();
				value = downloader.updateUser(
					(Employee)params[0]);
				break;
			case 3: // delete();
				value = downloader.deleteUser(
					(String)params[0]);
				break;
			case 4:
				value = downloader.updateUserValid(
					(String)params[0]);
				break;
			case 5: // register();
				employee = (Employee)params[0];
				String passwordPlain = (String)params[1];
				// Register hashes the separately passed password, not employee.password.
				value = downloader.registerUser(
					employee,
					Md5Utils.md5(employee.name + passwordPlain),
					(String)params[2]);
				break;
			case 6: // load();
				value = downloader.listUsers((String)params[0]);
				break;
			}
			result.value = value;
		} catch (Exception ex) {
			// Every exception is captured here, including a ClassCastException from arguments that
			// don't match taskType, so it reaches handleError instead of crashing the background
			// thread.
			result.error = ex;
		}
		return result;
	}

}
