/*
 * Receives a BasePojo result through onSuccess, or the failure through onError.
 */
package com.velnebex.guidemaster.io.remote.promise.callback;

import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

public interface Callback<T extends BasePojo> {
	public void onSuccess(T object);
	public void onError(Exception e);
}
