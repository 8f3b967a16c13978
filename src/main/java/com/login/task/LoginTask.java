/*
 * Runs one numbered request against the game service off the main thread while a spinner dialog is
 * shown. onPreExecute posts ShowDialogRunnable, which stores the dialog back into progressDialog.
 * doInBackground sends the request type to runRequest, and onPostExecute passes the returned
 * string to handleResult. Failures come back as "type|message", which shows a toast, dismisses the
 * dialog, cancels the task and clears the activity's busy flag. A result without a '|' part leaves
 * all of these untouched.
 */
package com.login.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvilin.GameView;
import com.galvilin.GlobalState;
import com.teldavan.gtwgamesdk.GTWGame;
import com.teldavan.protocol.GameServer;
import com.obvator.sanguo.GameActivity;

public class LoginTask extends AsyncTask {

	Context context;

	String message;
	public ProgressDialog progressDialog;

	/** context shows the progress dialog, with message as its text. */
	public LoginTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public static void showToast(final String text) {
		GameActivity.getInstance().runOnUiThread(new ShowToastRunnable(text));
	}

	/**
	 * The first parameter selects the request and must parse as an int, or NumberFormatException
	 * is thrown. Types 5 and 7 and any unknown number reach default and return "". Success returns
	 * "", or for login and register the call's own "0".
	 */
	protected String runRequest(String... params) {
		int type = Integer.parseInt(params[0]);
		String result = "";
		switch (type) {
		case 0:
			// 获取服务器列表
			String ret = "获取服务器列表失败";
			GameServer[] servers = GTWGame.GetServerList();
			if (servers == null) {
				result = type + "|" + ret;
				break;
			}
			// 请求登陆服务器
			result = GTWGame.Login(account.titleText, account.subtitleText, servers[0].getServerId());
			if (result.equals("0")) {
				Log.i("Login==", "请求登陆成功");
			} else {
				result = type + "|" + result;
			}
			break;

		case 1:
			// 获取服务器列表
			ret = "获取服务器列表失败";
			servers = GTWGame.GetServerList();
			if (servers == null) {
				result = type + "|" + ret;
				break;
			}
			// 请求注册
			result = GTWGame.Register(account.titleText, account.subtitleText, "",
					servers[0].getServerId());
			if (result.equals("0")) {
				Log.i("Login==", "请求注册成功");
			} else {
				result = type + "|" + result;
			}
			break;

		case 2:
			// 加载商品数据
			if (GTWGame.DownloadShop(0, 100, 10) > 0) {
				Log.i("Login==", "请求加载数据成功");
			} else {
				result = type + "|" + "加载失败";
			}
			break;

		case 3:
			// 加载聊天服务器
			if (GTWGame.OpenChatService(GTWGame.getUserKey())) {
				Log.i("Login==", "请求加载数据成功");
			} else {
				result = type + "|" + "加载失败";
			}
			break;

		case 4:
			// 断线重连
			if (GTWGame.ReConnect() >= 0) {
				Log.i("Login==", "请求加载数据成功");
			} else {
				result = type + "|" + "加载失败";
			}
			break;

		case 6:
			// 加载在线背包
			if (GTWGame.DownloadOnlineBag(0, 100) > 0) {
				Log.i("Login==", "请求加载数据成功");
			} else {
				result = type + "|" + "加载失败";
			}
			break;

		case 8:
			// 上传数据
			/*
			 * 第一个参数，数据类型, 第二个参数，上传数据
			 */

			if (GTWGame.UploadData(dataType, data) > 0) {
				Log.i("Login==", "请求加载数据成功");
			} else {
				result = type + "|" + "加载失败";
			}
			break;

		case 9:
			// 下载数据
			/*
			 * 第一个参数,用户id 第二个参数，数据类型
			 */
			if (GTWGame.DownloadData(GameActivity.getInstance().userId, dataType) > 0) {
				Log.i("Login==", "请求加载数据成功");
			} else {
				result = type + "|" + "加载失败";
			}
			break;

		default:
			break;
		}
		return result;
	}

	protected void handleResult(String result) {
		// For a failure string such as "3|" followed by a message, array[1] is the message that
		// gets toasted.
		String[] array = GameView.splitLines(result, '|');
		if (array.length > 1) {
			showToast(array[1]);
			progressDialog.dismiss();
			if (getStatus() == AsyncTask.Status.RUNNING) {
				cancel(true);
			}
			GameActivity.getInstance().busy = false;
		}
	}

	protected void handleProgress(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast needs the argument array itself to be a String[], e.g. execute((Object[]) new
		// String[] {"2"}).
		return runRequest((String[]) params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Activity.runOnUiThread runs the runnable at once when called on the main thread and
		// otherwise posts it. The dialog it creates is stored into progressDialog, where
		// handleResult later dismisses it.
		GameActivity.getInstance().runOnUiThread(new ShowDialogRunnable(this));
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		handleProgress((Integer[]) values);
	}

	/**
	 * Taken from GlobalState.state when the task is constructed. Its titleText and subtitleText
	 * are the first two arguments passed to Login and Register.
	 */
	private GameView account = GlobalState.state;
	byte dataType;// 数据类型
	byte[] data;// 数据
}
