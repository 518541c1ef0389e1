/*
 * Adds a PageParams field to ApiRequest for list calls; it starts as a fresh PageParams and can be
 * replaced through setPage before send.
 */
package com.velnebex.guidemaster.io.remote.promise;

import com.velnebex.guidemaster.io.remote.promise.param.PageParams;
import com.velnebex.guidemaster.io.remote.promise.param.Params;

public abstract class PageApiRequest extends ApiRequest {
    PageParams page = new PageParams();

    protected PageApiRequest(Params params) {
        super(params);
    }

    public PageParams getPage() {
        return page;
    }

    public void setPage(PageParams page) {
        this.page = page;
    }
}
