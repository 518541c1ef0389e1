/*
 * Base for every remote API call: a request object holds its parameters, is turned into JSON as a
 * whole, posted to the path its subclass returns, and the reply is decoded and handed to a
 * Callback. send builds the body and calls doPost, which does all network and parsing work inside
 * a Runnable given to ThreadUtil.runInHeavyBackground, so send returns before any reply arrives.
 * Subclasses supply the path, the parameter object and the TypeReference used to decode the data
 * part of a successful reply. Requests built with parameters all share one CommonParams object.
 */
package com.velnebex.guidemaster.io.remote.promise;

import com.velnebex.guidemaster.io.remote.download.Downloader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.param.CommonParams;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.ApiResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.util.ThreadUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 接口请求基类
 */
public abstract class ApiRequest {
    //成功响应码
    public final static int RSP_SUCCESS_CODE = 2000000;
    /**
     * Created lazily by the first parameterized constructor and then reused, so every later
     * request's common points at the same instance.
     */
    static CommonParams gCommon;

    //请求创建时间，作为请求id
    long id;
    /**
     * Copied from gCommon at construction; stays null, like id and param, for requests built with
     * the no-argument constructor.
     */
    CommonParams common;
    protected Params param;

    /**
     * Return null when the reply carries no data to decode; doPost then hands the callback an
     * empty BasePojo instead.
     */
    protected abstract TypeReference getSubPojoType();

    /**
     * Read on the background thread when the request runs, not when send is called.
     */
    protected abstract String getApiPath();

    protected abstract Params getParam();

    protected ApiRequest() {

    }

    /**
     * The id is the creation time in milliseconds, so two requests built in the same millisecond
     * get the same id.
     */
    protected ApiRequest(Params param) {
        if (gCommon == null) {
            gCommon = new CommonParams();
        }
        id = System.currentTimeMillis();
        common = gCommon;
        this.param = param;
    }

    /**
     * 发送请求
     */
    public void send(final Callback listener) {
        // If JSON encoding fails, the error is only logged and the request is still posted with a
        // null body.
        String body = null;

        try {
            body = JsonUtil.toJson(this);
        } catch (Exception e) {
            CrashLogger.logError("jackson util encode this object error:" + e.getMessage());
        }

        doPost(false, null, body, listener);
    }

    /**
     * When isUploadType is true, the stream is posted instead of body and is closed after the
     * reply is handled, on success or failure, so the caller must not close or reuse it. Callback
     * methods run on the background thread, not on the caller's thread.
     */
    protected void doPost(final boolean isUploadType, final InputStream is, final String body, final Callback listener) {
        final ApiRequest self = this;
        Runnable exec = new Runnable() {
            @Override
            public final void run() {
                String apiPath = self.getApiPath();
                try {
                    String response = isUploadType ? Downloader.postStream(apiPath, is) : Downloader.postText(apiPath, body);
                    if (response == null) throw new JsonException("response null");
                    // The reply is parsed twice: first into the generic ApiResponse to read the
                    // status, then, on success, into the subclass's typed DataResponse.
                    ApiResponse output = (ApiResponse) JsonUtil.fromJson(response, ApiResponse.class);
                    // Any code other than 2000000 counts as failure even when the reply is valid
                    // JSON; it reaches onError as a StatusException.
                    if (RSP_SUCCESS_CODE != output.statusCode) {
                        throw new StatusException(output.statusCode, output.statusMsg);
                    }

                    TypeReference subPojoTypeRef = getSubPojoType();
                    if (subPojoTypeRef != null) {
                        // Example: for a reply typed DataResponse<PagedResult<UserPojo>>,
                        // onSuccess receives the PagedResult, not the wrapper.
                        DataResponse dataResponse = (DataResponse) JsonUtil.fromJson(response, subPojoTypeRef);
                        listener.onSuccess(dataResponse.data);
                    } else {
                        listener.onSuccess(new BasePojo());
                    }
                } catch (JsonException exception) {
                    CrashLogger.logError("响应内容出错\n" +
                            "api:" + apiPath + "\n" +
                            "error:" + exception.getMessage());
                    listener.onError(exception);
                } catch (StatusException e) {
                    CrashLogger.logError("响应非成功状态码" + "\n" +
                            "api:" + apiPath + "\n" +
                            "error:" + e.getMessage());
                    listener.onError(e);
                } catch (Exception e) {
                    // Logs the cause's message when the exception wraps another one; only
                    // unwrapped exceptions also print their stack trace.
                    if (e.getCause() != null) {
                        CrashLogger.logError("接口请求出错\n" +
                                "api:" + apiPath + "\n" +
                                "error:" + e.getCause().getMessage());
                    } else {
                        e.printStackTrace();
                        CrashLogger.logError("接口请求出错\n" +
                                "api:" + apiPath + "\n" +
                                "error:" + e.getMessage());

                    }
                    listener.onError(e);
                } finally {
                    // Closing here releases the stream on every path, including the error
                    // branches.
                    if (isUploadType) {
                        Closeable closeable = is;
                        if (closeable != null) {
                            try {
                                closeable.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        };

        ThreadUtil.runInHeavyBackground(exec);
    }
}
