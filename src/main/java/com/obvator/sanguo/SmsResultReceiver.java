/*
 * Handles the result broadcast of a billing SMS and advances a two-message purchase flow for the
 * item chosen by the static GameActivity.lastState. For items 0 to 9, the first successful send
 * sets that item's smsSent flag, saves it and sets tipShown. The second success clears the flag
 * again, saves it, and grants the purchase by setting rewardPending or one of the payedFor flags.
 * Any other result code cancels the step: it clears rewardPending, shows a failure toast, removes
 * a dialog chosen by the item's flag and resets lastState to -1.
 */
package com.obvator.sanguo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class SmsResultReceiver extends BroadcastReceiver{

	/**
	 * Used only to dismiss or remove dialogs; all purchase state lives in GameActivity statics.
	 */
	final GameActivity activity;
	SmsResultReceiver(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only Activity.RESULT_OK counts as success; every other result code goes to the failure
		// branch at the bottom.
		switch (getResultCode())
        {
            case Activity.RESULT_OK:
                // lastState selects the item whose flow is in progress and also indexes smsSent,
                // so each numbered case reads and writes only its own entry.
                switch(GameActivity.lastState){
                // Item 0: the first success records that the first message went out, and the
                // second sets rewardPending.
                case 0:
                	
                	// The else-if below tests the opposite condition, so exactly one step runs per
                	// broadcast.
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			// saveSmsSent(lastState) follows every change to the flag, in every case.
            			GameActivity.smsSent[GameActivity.lastState] = true;
            			Log.d("bSecondSMS","bSecondSMS["+GameActivity.lastState+"] = "+GameActivity.smsSent[GameActivity.lastState]);
            			GameActivity.saveSmsSent(GameActivity.lastState);
            			// tipShown is set only on the first-message step, in every item.
            			GameActivity.tipShown = true;
                	}
            		else if(GameActivity.smsSent[GameActivity.lastState])
            		{
            			activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.rewardPending = true;
            			// Resetting the flag to false means a later purchase of the same item
            			// starts again from the first message.
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			Log.d("bSecondSMS","bSecondSMS["+GameActivity.lastState+"] = "+GameActivity.smsSent[GameActivity.lastState]);
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                // Item 1 takes the same steps as item 0, except that on the first step the flag is
                // saved before the dialog is dismissed.
                case 1:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		GameActivity.smsSent[GameActivity.lastState] = true;
            			Log.d("bSecondSMS","bSecondSMS["+GameActivity.lastState+"] = "+GameActivity.smsSent[GameActivity.lastState]);
            			GameActivity.saveSmsSent(GameActivity.lastState);
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState])
            		{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.rewardPending = true;
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			Log.d("bSecondSMS","bSecondSMS["+GameActivity.lastState+"] = "+GameActivity.smsSent[GameActivity.lastState]);
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                // Item 2: the second step sets payedForFly instead of rewardPending, then saves
                // and reloads the pay state before clearing the flag.
                case 2:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.smsSent[GameActivity.lastState] = true;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            			GameActivity.tipShown = true;
                	}
            		else if(GameActivity.smsSent[GameActivity.lastState])
            		{
            			activity.dismissSmsDialog(GameActivity.lastState);
            			// Save comes before load here, the same order used by items 3 and 5 to 9
            			// and by the default case.
            			GameActivity.payedForFly = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                // Item 3 has the same shape as item 2 and grants payedForHalfPrice.
                case 3:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.smsSent[GameActivity.lastState] = true;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            			GameActivity.tipShown = true;
                	}
            		else if(GameActivity.smsSent[GameActivity.lastState])
            		{
            			activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.payedForHalfPrice = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                // Item 4 has the same shape as item 0, setting rewardPending on the second step,
                // but without logging.
                case 4:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.smsSent[GameActivity.lastState] = true;
                		GameActivity.saveSmsSent(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState])
            		{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.rewardPending = true;
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                // Item 5 grants payedForBox; items 6 to 9 follow the same shape, granting
                // payedForWeapon, payedForGame, payedForLevel and payedForGold in turn.
                case 5:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.smsSent[GameActivity.lastState] = true;
                		GameActivity.saveSmsSent(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState])
            		{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.payedForBox = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
                        GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                case 6:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.smsSent[GameActivity.lastState] = true;
                		GameActivity.saveSmsSent(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState])
            		{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.payedForWeapon = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                case 7:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.smsSent[GameActivity.lastState] = true;
                		GameActivity.saveSmsSent(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState])
            		{
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.payedForGame = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                case 8:
                	// Item 8 also logs the flag's value before acting, on both steps.
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		Log.d("bSecondSMS", "" + GameActivity.smsSent[GameActivity.lastState]);
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.smsSent[GameActivity.lastState] = true;
                		GameActivity.saveSmsSent(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState]){
                		Log.d("bSecondSMS", "" + GameActivity.smsSent[GameActivity.lastState]);
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.payedForLevel = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            			
            		}
                	break;
                case 9:
                	if(!GameActivity.smsSent[GameActivity.lastState])
                	{
                		activity.dismissSmsDialog(GameActivity.lastState);
            			GameActivity.smsSent[GameActivity.lastState] = true;
                		GameActivity.saveSmsSent(GameActivity.lastState);
                		GameActivity.tipShown = true;
                	}
                	else if(GameActivity.smsSent[GameActivity.lastState])
            		{
                		activity.dismissSmsDialog(GameActivity.lastState);
                		GameActivity.payedForGold = true;
                        GameActivity.savePayState();
                        GameActivity.loadPayState();
            			GameActivity.smsSent[GameActivity.lastState] = false;
            			GameActivity.saveSmsSent(GameActivity.lastState);
            		}
                	break;
                	
                // Any other lastState, including the -1 left by a failed send, changes no SMS flag
                // and only saves and reloads the pay state.
                default: 
                	GameActivity.savePayState();
                	GameActivity.loadPayState();
                	break;
                }
                break;
            // Failure path for any result code other than RESULT_OK.
            default:
            	// rewardPending is cleared here even if an earlier success set it.
            	GameActivity.rewardPending = false;
            	Toast.makeText(GameActivity.instance, "计费短信发送失败", 0).show();
            	// A true flag means the first message already succeeded, so dialog 1 is removed,
            	// otherwise dialog 0; smsSent itself is left unchanged, so a retry resumes from
            	// the step already reached.
            	if(GameActivity.smsSent[GameActivity.lastState])	activity.removeDialog(1);
            	else					activity.removeDialog(0);
            	// -1 leaves no item selected, so a later OK result falls to the default case
            	// above.
            	GameActivity.lastState = -1;
                break;
        }
		
		// This is logged once per broadcast, whichever branch ran.
		Log.d("onReceive", "pass one onReceive");
	}

	
}
