/*
 * Hosts the game: it builds the surface view and its game thread, and ties lifecycle events to
 * pausing, resuming, saving and stopping that thread. It also runs the SMS purchase flow. A
 * purchase goes from showPurchaseDialog(id, true), through BuyConfirmListener, which reopens it
 * with false, to PayConfirmListener, which calls requestPurchase to place the order through the
 * SMS SDK with payCallback. Paid flags and per-item second-SMS flags are static and are persisted
 * to the "data" shared preferences. The static helpers reach the activity through instance, so
 * they must not run before onCreate sets it.
 */
package com.obvator.sanguo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.ui.GameController;
import com.galvilin.GlobalState;
import com.teldavan.part.PacketListen;
import com.obvator.sanguoruolian_mm.R;

import mm.sms.purchasesdk.SMSPurchase;

import org.apache.http.HttpHost;

public class GameActivity extends Activity implements com.tencent.webnet.c {
	/**
	 * 用该短信渠道判断是否可以发送第二条短信
	 */
	public static boolean[] smsSent = new boolean[11];
	/**
	 * Set in onCreate; every static preference helper below dereferences it, so calling one
	 * earlier throws NullPointerException.
	 */
	static GameActivity instance = null;
	public static boolean initDone = false;
	public static boolean tipShown = false;

	public static boolean menuOpen = false;
	protected static boolean stateRestored = false;
	public static boolean testMode = false;
	public static boolean smsSending = false;

	public static GameActivity getInstance() {
		return instance;
	}

	public static SMSPurchase purchaseSdk;

	/**
	 * Stores one flag under "bSecondSMS" plus the index, so index 3 is kept as bSecondSMS3; index
	 * must be 0 to 10 to stay inside smsSent.
	 */
	public static void saveSmsSent(int index) {
		SharedPreferences sp = instance.getSharedPreferences("data", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("bSecondSMS" + index, smsSent[index]);
		// commit writes synchronously and blocks until the preferences are stored.
		editor.commit();
	}

	public int densityDpi = 0;
	public boolean busy = false;
	public static int userId = -1;
	public static boolean running = true;


	static int lastState = -1;

	public static boolean paused = false;
	public static boolean hasRated = false;
	public static int selectedItem = -1;
	public static boolean payedForGold = false;
	public static boolean payedForLevel = false;
	public static boolean payedForGame = false;
	public static boolean payedForFly = false;
	public static boolean rewardPending = false;
	public static boolean payedForBox = false;

	public static boolean payedForHalfPrice = false;
	public static boolean payedForWeapon = false;
	/**
	 * Passed to smsOrder for every purchase.
	 */
	public static String channelCode = "0000000000";

	/**
	 * Reads back what savePayState writes, from the same file and keys, and each flag defaults to
	 * false when absent; the two methods must keep their key names in step.
	 */
	public static void loadPayState() {
		SharedPreferences sp = instance.getSharedPreferences("data", 0);
		payedForGame = sp.getBoolean("isPayForGame", false);
		payedForFly = sp.getBoolean("isPayForFly", false);
		payedForLevel = sp.getBoolean("isPayForLevel", false);
		payedForGold = sp.getBoolean("isPayForGold", false);
		payedForWeapon = sp.getBoolean("isPayForWeapon", false);
		payedForBox = sp.getBoolean("isPayForBox", false);
		payedForHalfPrice = sp.getBoolean("isPayForHalfPrice", false);
		hasRated = sp.getBoolean("hasRated", false);

	}

	/**
	 * Writes the seven paid flags and hasRated through one editor, so they are committed together.
	 */
	public static void savePayState() {
		SharedPreferences sp = instance.getSharedPreferences("data", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isPayForGame", payedForGame);
		editor.putBoolean("isPayForFly", payedForFly);
		editor.putBoolean("isPayForLevel", payedForLevel);
		editor.putBoolean("isPayForGold", payedForGold);
		editor.putBoolean("isPayForWeapon", payedForWeapon);
		editor.putBoolean("isPayForBox", payedForBox);
		editor.putBoolean("isPayForHalfPrice", payedForHalfPrice);
		editor.putBoolean("hasRated", hasRated);
		editor.commit();
	}

	// 物品定价表
	public static String purchaseItems[][] = {
			// 名称，指令，服务代码，资费，详情描述
			{
					"购买剧情",
					"0411C1103511022168974111022168900201MC099338000000000000000000000000",
					"10659811004", "4", "激活游戏所有关卡" },
			{
					"原地复活",
					"0211C1103511022168974111022168900301MC099338000000000000000000000000",
					"10659811002", "2",
					"角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱" },
			{
					"飞行",
					"0211C1103511022168974111022168900401MC099338000000000000000000000000",
					"10659811002", "2", "立即开启飞行功能，无视地形限制，躲避怪物，拾取宝箱" },
			{
					"升级礼包",
					"0211C1103511022168974111022168900501MC099338000000000000000000000000",
					"10659811002", "2",
					"立即连升5级，首次点播赠送双倍经验功能，人物大于94级点播时立即升级到上限99级" },
			{
					"金钱礼包",
					"0211C1103511022168974111022168900601MC099338000000000000000000000000",
					"10659811002", "2",
					"获得3万金币，首次点播赠送双倍金钱功能（怪物掉落），让你获取金钱更轻松" },
			{
					"契约之誓",
					"0211C1103511022168974111022168900701MC099338000000000000000000000000",
					"10659811002", "2", "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿" },
			{
					"英雄之触",
					"0211C1103511022168974111022168900801MC099338000000000000000000000000",
					"10659811002", "2", "立即获得开锁技能，开启所有高级宝箱锁" },
			{
					"惊喜打折",
					"0211C1103511022168974111022168900901MC099338000000000000000000000000",
					"10659811002", "2",
					"立即获得打折卡，让你半价购买装备，附魔，药水，精炼石" },
			{
					"限量英雄套装",
					"0211C1103511022168974111022168901101MC099338000000000000000000000000",
					"10659811002", "2", "超值大甩卖，立即获得限量版英雄4件套套装，拉风外形强力能力" },
			{
					"装备合成",
					"0211C1103511022168974111022168901001MC099338000000000000000000000000",
					"10659811002", "2", "立即合成装备，武器必出卓越，打造您的神装人物" },
			{

					"神之怒",
					"0211C1103511022168974111022168900101MC099338000000000000000000000000",
					"10659811002", "2", "神之怒，立即消灭屏幕内所有的敌人" } };

	protected static HttpHost proxyHost = null;

	private ProgressDialog loadingDialog;
	public GameSurfaceView gameView;
	public boolean purchaseReady;

	public boolean isSupported() {
		return true;
	}

	private PayCallback payCallback;

	ProgressDialog smsDialog;

	/**
	 * Creates the indeterminate loading dialog once and reuses it; the isShowing check keeps
	 * repeated calls from showing it twice. dismissLoading is its counterpart.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage("初始化中,请勿取消.....");
		}

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Wraps the arguments in a DialogTask and posts it to the UI thread, so this can be called
	 * from the game thread.
	 */
	public void showToastOnUi(int time, String text, int what) {

		getInstance().runOnUiThread(new DialogTask(this, time, text, what));
	}

	/**
	 * onKeyDown pauses the game before calling this; the buttons' handling lies in
	 * ErrorClickListener and NoOpClickListener.
	 */
	public void showExitDialog() {
		final String m_Text = "您确定要退出游戏吗？";
		AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
		builder.setTitle("确认退出");
		builder.setMessage(m_Text);
		builder.setPositiveButton("确定", new ErrorClickListener(this));
		builder.setNegativeButton("取消", new NoOpClickListener(this));
		builder.show();
	}

	/**
	 * id indexes purchaseItems, whose columns 0, 4 and 3 give the name, description and price in
	 * yuan for the first prompt; for id 0 that is the story unlock at 4 yuan. With comfirm true
	 * the positive button leads to the second prompt, with false to requestPurchase; cancel goes
	 * to CancelPurchaseListener at both stages.
	 */
	public void showPurchaseDialog(final int id, boolean comfirm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		if (comfirm) {
			builder.setMessage("购买" + purchaseItems[id][0] + "，"+purchaseItems[id][4]+"信息费"
					+ purchaseItems[id][3] + "元（不含通信费），通过短信代收，是否确认购买？");
			builder.setPositiveButton("确定", new BuyConfirmListener(this,
					id));
		} else {
			builder.setMessage("确定支付？");
			builder.setPositiveButton("确定", new PayConfirmListener(this,
					id));
		}
		builder.setNegativeButton("取消", new CancelPurchaseListener(this, id));
		builder.show();
	}

	public void showRateDialog() {
		final String m_Text = "Please rate us, we will give you 30,000 gold, thanks.";
		AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
		builder.setMessage(m_Text);
		builder.setPositiveButton("确定", new AcknowledgeClickListener(this));
		builder.setNegativeButton("取消", new CancelClickListener(this));
		builder.show();
	}

	/**
	 * The order is placed with channelCode and payCallback alone; any exception from the SDK is
	 * printed and swallowed, so the caller gets no failure signal.
	 */
	public void requestPurchase(int id) {

		try {

		purchaseSdk.smsOrder(this, channelCode,
		payCallback);
		} catch (Exception e) {
		e.printStackTrace();
		}

	}

	public void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Taken from the layout's view in onCreate and cleared in onDestroy.
	 */
	GameThread gameThread;

	/**
	 * Created during construction on the main thread, so messages from sendMessageWhat are handled
	 * on that thread.
	 */
	public Handler messageHandler = new MessageHandler(this);

	GameController gameController = null;

	/**
	 * Registered in onCreate for the "SENT_SMS_ACTION" broadcast.
	 */
	private BroadcastReceiver smsSentReceiver = new SmsResultReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaced below by the view inflated from R.layout.main, which is the one whose thread
		// the activity keeps.
		gameView = new GameSurfaceView(this, null);

		// Set before the steps below, including loadPayState, which reaches the activity through
		// instance.
		instance = this;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityDpi = metrics.densityDpi;
		// Only logs memory limits; getLargeMemoryClass exists from API level 11, hence the version
		// check.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int heapgrowth = manager.getMemoryClass();
		int androidSdkVersion = Build.VERSION.SDK_INT;
		Log.e("Thor5_tencent", "heapgrowthlimit = " + heapgrowth);
		Log.e("Thor5_tencent", "androidSdkVersion = " + androidSdkVersion);
		if (androidSdkVersion >= 11) {
			ActivityManager aManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			int heapsize = aManager.getLargeMemoryClass();
			Log.e("Thor5_tencent", "heapsize = " + heapsize);
		}

		Log.i("densityDpi", "" + densityDpi);

		setContentView(R.layout.main);
		// gameThread must come from this view, because its surfaceChanged is what starts that
		// thread.
		gameView = (GameSurfaceView) findViewById(R.id.gameview);
		gameThread = gameView.getGameThread();

		UiCallback initHandler = new UiCallback(this);
		// payCallback reports SDK results through a UiCallback; it must exist before smsInit and
		// any later requestPurchase use it.
		payCallback = new PayCallback(this, initHandler);

		purchaseSdk = SMSPurchase.getInstance();

		try {
			purchaseSdk.setAppInfo("YOUR_MM_APP_ID", "YOUR_MM_APP_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Set before smsInit runs, so it stays true even when that call throws.
			purchaseReady = true;
			purchaseSdk.smsInit(this,	payCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The loading dialog stays up until dismissLoading is called.
		showLoading();

		// A recreated activity hands the game thread what onSaveInstanceState stored.
		if (savedInstanceState == null) {
			Log.w(getClass().getName(), "SIS is null");
		} else {
			gameThread.restoreState(savedInstanceState);
			Log.w(getClass().getName(), "SIS is nonnull");
		}
		registerReceiver(smsSentReceiver, new IntentFilter("SENT_SMS_ACTION"));
		// Restores paid flags only after instance is set, since loadPayState reads preferences
		// through it.
		loadPayState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pairs with restoreState in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		gameThread.saveState(outState);
		Log.w(getClass().getName(), "SIS called");
	}

	/**
	 * Passes a release at (-1, -1) to GlobalState.state before the thread pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GlobalState.state.onRelease(-1, -1);
		gameView.getGameThread().pause(); // pause game when Activity pauses
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.getGameThread().resumeGame(); // resume game when Activity resumes
	}

	/**
	 * Stops the game thread's loop with setEnabled(false), then ends the whole process with
	 * killProcess; MessageHandler also calls this for code -999.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(getClass().getName(), "onDestroy");
		gameThread.setEnabled(false);
		gameThread = null;
		int flag = 1;
		android.os.Process.killProcess(android.os.Process.myPid());
		Log.i("exit", "ok");

		while (flag != 0) {
			try {
				// Wait for the Thread to die.
				gameThread.join();
				flag = 0;
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public boolean SyncMicBlogCB(int type, String token) {
		return false;
	}

	/**
	 * Back pauses the game and asks to quit, any other key code goes to the game, and every key
	 * returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gameThread.game.pauseGame();
			showExitDialog();
		} else {
			gameThread.game.onCodeEvent(keyCode);
		}
		return false;
	}

	public String nickName = "";

	/**
	 * Posts a message carrying only what: MessageHandler treats 0 and -1 as closing the SMS
	 * dialog, 1 as opening dialog 2 and -999 as shutting down.
	 */
	public void sendMessageWhat(int what) {
		Message msg = new Message();
		msg.what = what;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Accepts only http, tel and market prefixes; for example "tel:123" opens the dialer with that
	 * number, while an https URL falls to the last branch and returns false.
	 */
	public boolean handleUrl(String url) {
		boolean bUrlSupported = true;
		if (url.startsWith("http://")) { // open a http url request
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else if (url.startsWith("tel:")) { // open direct call page
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
		} else if (url.startsWith("market://")) { // market protocol
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else {
			Log.w("", "Not supported " + url);
			bUrlSupported = false;
		}
		return bUrlSupported;
	}

	public String lastOrderCode = "-1";
	public int lastErrorCode = -1;
	/**
	 * Set to false by GamePacketListener when a disconnect packet arrives.
	 */
	public boolean connected = false;

	public PacketListen packetListener = new GamePacketListener(this);

	Handler uiHandler = new ConnectHandler(this);

	/**
	 * Removes dialog 0, the first-SMS dialog, while smsSent[what] is false, and dialog 1, the
	 * second-SMS dialog, otherwise; what must be 0 to 10.
	 */
	final void dismissSmsDialog(int what) {
		if (!smsSent[what])
			this.removeDialog(0);
		else
			this.removeDialog(1);
	}

	/**
	 * Ids 0 to 2 build progress dialogs for the first, second and single SMS and keep each in
	 * smsDialog, which MessageHandler later dismisses; any other id returns null.
	 * ProgressDialog.show displays each one before it is returned, and only the first-SMS dialog
	 * gets a WaitDismissListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		new Dialog(this);
		Dialog retDialog;
		switch (id) {
		case 0:

			smsDialog = ProgressDialog
					.show(this, "请稍后",
							"正在发送短信(这是第一条)，您将会收到外部短信，请不要切出游戏手动回复短信，请直接点击确认即可，稍后将发送第二条短信");
			smsDialog.setOnDismissListener(new WaitDismissListener(this));
			retDialog = smsDialog;
			break;
		case 1:
			smsDialog = ProgressDialog
					.show(this, "请稍后",
							"正在发送短信(这是第二条)，您将会收到外部短信，请不要切出游戏手动回复短信，请直接点击确认即可完成付费。");
			retDialog = smsDialog;
			break;
		case 2:
			smsDialog = ProgressDialog.show(this, "请稍后", "正在发送短信");
			retDialog = smsDialog;
			break;
		default:
			retDialog = null;
			break;
		}

		return retDialog;
	}
}
