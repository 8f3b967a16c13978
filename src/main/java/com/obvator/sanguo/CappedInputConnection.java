/*
 * Feeds soft-keyboard input into the shared PvpController.statusText and keeps it at no more than
 * maxLength characters. commitText appends typed text, cut down to fit. sendKeyEvent acts only on
 * the delete key at key-down and removes the last character.
 */
package com.obvator.sanguo;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.galvilin.PvpController;

public class CappedInputConnection extends BaseInputConnection
{
	final byte maxLength = 5;

	public CappedInputConnection(View targetView, boolean fullEditor)
	{
		super(targetView, fullEditor);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		// Stays false, and the text is dropped, when the cap is already reached.
		boolean returnValue = false;
		int currentLength = PvpController.statusText.length();

		if (currentLength < maxLength)
		{
			returnValue = true;
			// Example: with 3 characters stored and "abcd" committed, difference is 4 + 3 - 5 = 2,
			// so only "ab" is appended and the text reaches 5.
			int difference = (text.length() + currentLength) - maxLength;

			if (difference > 0)
			{
				text = text.toString().substring(0, maxLength - currentLength);
			}

			PvpController.statusText = PvpController.statusText + text.toString();
		}

		return returnValue;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DEL:
				if (PvpController.statusText.length() > 0) {
					PvpController.statusText = PvpController.statusText.substring(0,
							PvpController.statusText.length() - 1);
				} else {
					// Delete with nothing left to remove reports the event as unhandled; every
					// other event is reported as handled.
					return false;
				}

				break;
			}
			break;
		}

		return true;
	}
}
