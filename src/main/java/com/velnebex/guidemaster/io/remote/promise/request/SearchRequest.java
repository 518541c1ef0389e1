/*
 * Builds a paged search request for the sys.search.search path. The parameter carries a game id, a
 * keyword and a type code set through typedParam(), and the reply is typed as
 * DataResponse<PagedResult<SearchResult>>. The parameter implements Params directly, and the
 * response reference is preloaded once when the class initializes.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;

import org.codehaus.jackson.type.TypeReference;

public final class SearchRequest extends PageApiRequest {

	/**
	 * The anonymous subclass keeps both nested generic arguments, PagedResult and SearchResult, at
	 * runtime.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<PagedResult<SearchResult>>>() {};

	static {
		JsonUtil.preload(subPojoType);
	}


	public SearchRequest() {
		super(new SearchParam());
	}

	public SearchParam typedParam() {
		return (SearchParam) this.param;
	}

	public static final class SearchParam implements Params {

		/**
		 * keyword stays null and the two ints stay 0 until their setters run.
		 */
		int gameId;
		String keyword;
		int type;

		public void setGameId(int gameId) {
			this.gameId = gameId;
		}

		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	@Override
	protected final String getApiPath() {
		return "/api/sys.search.search";
	}

	@Override
	public final Params getParam() {
		return (SearchParam) this.param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final TypeReference getSubPojoType() {
		return subPojoType;
	}

}
