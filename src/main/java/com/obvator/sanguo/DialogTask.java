/*
 * Runnable that builds and shows a confirm/cancel dialog wrapping a new GameController. Both
 * button listeners dismiss the dialog and clear the released flag set here, and only confirm
 * forwards the controller's input to the game.
 */
package com.obvator.sanguo;

import android.app.AlertDialog;
import com.ui.GameController;

class DialogTask implements Runnable {
	final GameActivity activity;
	private final int buttonIndex;
	private final int dialogType;
	private final String title;

	DialogTask(GameActivity activity, int dialogType, String title, int buttonIndex) {
		this.activity = activity;
		this.dialogType = dialogType;
		this.title = title;
		this.buttonIndex = buttonIndex;
	}
	
	@Override
	public void run() {
		try{
			activity.gameThread.released = true;
			// The controller is kept on the activity so ConfirmClickListener can read its input
			// later; the cancel path sets it back to null.
			activity.gameController = new GameController(GameActivity.instance, dialogType);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.instance);
			
			builder.setView(activity.gameController);
			builder.setTitle(this.title);
			builder.setPositiveButton("确认",
					new ConfirmClickListener(this, this.buttonIndex));
			builder.setNegativeButton("取消", new CancelClickListener2(this));
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
