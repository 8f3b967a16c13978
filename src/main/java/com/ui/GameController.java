package com.ui;

import android.content.Context;
import android.widget.EditText;

/**
 * The text-entry view of the input dialog that DialogTask opens (dialog type 3: chat text).
 * ConfirmClickListener hands getInput() to the game.
 */
public class GameController extends EditText {

	public GameController(Context context, int dialogType) {
		super(context);
		setSingleLine(true);
	}

	public String getInput() {
		return getText().toString();
	}
}
