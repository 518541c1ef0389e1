/*
 * Requests the sub-classifications for a game and tab, decoding the data part of a successful
 * reply as a SubClassificationPojo. The parameter implements Params directly and holds only gameId
 * and tabId, set through getTypedParam before send.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.SubClassificationPojo;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 获取二级分类
 */
public final class SubClassificationRequest extends ApiRequest {
    private static final TypeReference subPojoType;

    public final SubClassificationParam getTypedParam() {
        return (SubClassificationParam) this.param;
    }

    /**
     * Both ids default to 0 when not set.
     */
    public final static class SubClassificationParam implements Params {
        int gameId;
        int tabId;

        public final int getGameId() {
            return this.gameId;
        }

        public final int getTabId() {
            return this.tabId;
        }

        /**
         * Returns the parameter so a chain can continue, as in setGameId(g).setTabId(t).
         */
        public final SubClassificationParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        /**
         * Returns nothing, so in a chain it has to come last.
         */
        public final void setTabId(int tabId) {
            this.tabId = tabId;
        }

    }

    public SubClassificationRequest() {
        super(new SubClassificationParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    @Override
    public final Params getParam() {
        return (SubClassificationParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.getSubClassification";
    }

    static {
        // This static block sits at the end of the class but still runs when the class loads,
        // before any instance is built.
        subPojoType = new TypeReference<DataResponse<SubClassificationPojo>>() {
        };
        JsonUtil.preload(subPojoType);
    }

}
