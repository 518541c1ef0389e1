/*
 * Hides the soft keyboard for an activity, and joins arrays into one.
 */
package com.velnebex.guidemaster.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

public final class KeyboardUtil {

	/**
	 * Acts only when the input method is active. If no view has focus, the exception is swallowed
	 * and the keyboard stays as it is.
	 */
	public static void hideKeyboard(Activity activity) {
		if (((InputMethodManager) activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE)).isActive()) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			try {
				if (inputManager != null) {
					inputManager.hideSoftInputFromWindow((activity
							.getCurrentFocus().getWindowToken()),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The result keeps the runtime element type of the first array: [a,b] with [c] and [d,e] gives
	 * a length-5 array [a,b,c,d,e].
	 */
	public static <T> T[] concatArrays(T[] arrFirst, T[]... arraysToConcat) {
		int size = arrFirst.length;
		for (T[] a : arraysToConcat)
			size += a.length;
		T[] res = Arrays.copyOf(arrFirst, size);
		int pos = arrFirst.length;
		for (T[] a : arraysToConcat) {
			System.arraycopy(a, 0, res, pos, a.length);
			pos += a.length;
		}
		return res;
	}

}
