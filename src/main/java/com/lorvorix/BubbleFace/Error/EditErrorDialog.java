/*
 * Error screen that shows the edit-failure message, set before onCreate reads it.
 */
package com.lorvorix.BubbleFace.Error;

import com.lorvorix.BubbleFace.R;

/**
 * Shown when saving the edit failed.
 */
public class EditErrorDialog extends ErrorDialog {
	{
		message = R.string.edit_error;
	}
}
