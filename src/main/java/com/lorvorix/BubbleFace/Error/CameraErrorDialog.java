/*
 * Error screen that shows the camera-failure message instead of the default.
 */
package com.lorvorix.BubbleFace.Error;

import com.lorvorix.BubbleFace.R;

/**
 * Shown when the camera can't be opened.
 */
public class CameraErrorDialog extends ErrorDialog {
	{
		// Instance initializers run after ErrorDialog's field default is set and before onCreate
		// reads message, so this value is the one shown.
		message = R.string.camera_error;
	}
}
