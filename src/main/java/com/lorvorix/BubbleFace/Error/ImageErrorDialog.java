/*
 * Error screen that shows the picture-failure message, set before onCreate reads it.
 */
package com.lorvorix.BubbleFace.Error;

import com.lorvorix.BubbleFace.R;

/**
 * Shown when a picture can't be read or stored.
 */
public class ImageErrorDialog extends ErrorDialog {
	{
		message = R.string.picture_error;
	}
}
