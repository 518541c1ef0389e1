/*
 * Builds a paged request that carries a list of package flags, a first-scan flag and a type code,
 * and types the reply as DataResponse<PagedResult<GameInfo>>. It extends PageApiRequest rather
 * than ApiRequest. The typed response reference is created and preloaded once per class load.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.GameInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PackageFlag;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

final public class NewPickOutMyGameListRequest extends PageApiRequest {
	/**
	 * Static and shared, so getSubPojoType hands out the same reference for every instance.
	 */
	private static final TypeReference subPojoType = new TypeReference<DataResponse<PagedResult<GameInfo>>>() {};

	// 抢先加载subPojoType的类信息
	static {
		JsonUtil.preload(subPojoType);
	}
	public NewPickOutMyGameListRequest()
	{
		super(new NewPickOutMyGameListParam());
	}




	public static final class NewPickOutMyGameListParam implements Params
	{
		/**
		 * Fields whose setters are never called keep false, 0 and null respectively.
		 */
		boolean isFirstScan;
		int type;
		List<PackageFlag> pkgNameList;
		/**
		 * Returns this so calls can be chained, for example
		 * typedParam().setIsFirstScan(true).setPkgNameList(flags). setType returns void, so it
		 * must end such a chain or be called separately.
		 */
		public NewPickOutMyGameListParam setIsFirstScan(boolean isFirstScan) {
			this.isFirstScan = isFirstScan;
			return (this);
		}

		public NewPickOutMyGameListParam setPkgNameList(List<PackageFlag> pkgNameList) {
			this.pkgNameList = pkgNameList;
			return (this);
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	@Override
	protected final TypeReference getSubPojoType() {
		return this.subPojoType;
	}

	public NewPickOutMyGameListParam typedParam() {
		return (NewPickOutMyGameListParam) this.param;
	}

	@Override
	protected String getApiPath() {

		return "/api/user.newPickOutMyGameList";
	}

	@Override
	public final Params getParam() {
		return (NewPickOutMyGameListParam) this.param;
	}

}
