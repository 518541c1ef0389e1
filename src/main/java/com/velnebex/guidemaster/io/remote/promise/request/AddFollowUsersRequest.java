/*
 * Builds the request for the user.addFollowUsers path. Callers fill the id list through
 * typedParam().setFollowUserIds before the request is used. getSubPojoType returns null, so no
 * typed response body is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public final class AddFollowUsersRequest extends ApiRequest {

	public AddFollowUsersRequest() {
		super(new AddFollowUsersParam());
	}

	public AddFollowUsersParam typedParam() {
		return (AddFollowUsersParam) param;
	}

	public static final class AddFollowUsersParam extends UserParams {

		/**
		 * Stays null until setFollowUserIds is called. The setter stores the caller's list
		 * reference without copying it, so later changes to that list show up here.
		 */
		ArrayList<Integer> followUserIds;

		public void setFollowUserIds(ArrayList<Integer> followUserIds) {
			this.followUserIds = followUserIds;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/user.addFollowUsers";
	}

	@Override
	public final Params getParam() {
		return (AddFollowUsersParam) param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return null;
	}
}
