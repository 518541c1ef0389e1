/*
 * Builds a paged request that looks up users by id and types the reply as
 * DataResponse<PagedResult<UserPojo>>. The caller passes the ids as strings, and the parameter
 * converts them to integers as it stores them.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public final class UserListByIdsRequest extends PageApiRequest {

	private static final TypeReference subPojoType = new TypeReference<DataResponse<PagedResult<UserPojo>>>(){};

	static {
		JsonUtil.preload(subPojoType);
	}


	public UserListByIdsRequest() {
		super(new UserListByIdsParam());
	}

	public UserListByIdsParam typedParam() {
		return (UserListByIdsParam) this.param;
	}

	public static final class UserListByIdsParam extends UserParams {


		/**
		 * Created empty so setUserIds can append without a null check.
		 */
		ArrayList<Integer> userIds = new ArrayList<Integer>();

		/**
		 * Appends rather than replaces: calling it with ["12", "7"] and then ["7"] leaves [12, 7,
		 * 7], with duplicates kept. Integer.valueOf throws NumberFormatException for a non-numeric
		 * or null element; the ids before that element stay added. A null list throws
		 * NullPointerException at the loop.
		 */
		public void setUserIds(ArrayList<String> users) {
			for(String userId:users)
			{
				this.userIds.add(Integer.valueOf(userId));
			}
		}


	}

	@Override
	protected final String getApiPath() {
		return "/api/user.getUserListByIds";
	}

	@Override
	public final Params getParam() {
		return (UserListByIdsParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}
}
