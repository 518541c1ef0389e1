/*
 * Reports whether an asynchronous image display ended with a bitmap or failed.
 */
package com.velnebex.guidemaster.io.remote.image;

public interface ImageCallback {

	void onFailed();

	void onLoaded();

}
