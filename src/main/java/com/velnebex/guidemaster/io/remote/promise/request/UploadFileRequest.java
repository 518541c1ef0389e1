/*
 * Uploads a file from an InputStream. The constructor stores uid, sid and file name, upload hands
 * the stream and callback to the inherited doPost, and getApiPath builds a path whose query string
 * carries those values plus the device uuid. The response type DataResponse<FileRef> is preloaded
 * through JsonUtil when the class initializes. Unlike the other requests here, the constructor
 * calls super() without a param object.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.util.DeviceUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.type.TypeReference;

/** 上传文件 */
public final class UploadFileRequest extends ApiRequest{
    /**
     * A fixed value written as the id query parameter.
     */
    private final int idValue = 1;
    /** 用户ID */
    private int uid;
    private String sid;
    /** 文件名 */
    private String fileName;

    /** 返回值 */
    private static final TypeReference responseType = new TypeReference<DataResponse<FileRef>>() {};
    static{
        JsonUtil.preload(responseType);
    }
    
    public UploadFileRequest(int uid, String sid, String fileName){
        super();
        this.uid = uid;
        this.sid = sid;
        this.fileName = fileName;
    }

    /**
     * Passes true, the stream, null and the callback to doPost; the target path comes from
     * getApiPath below.
     */
    public final void upload(InputStream inputStream, Callback callback){
        doPost(true,inputStream,null,callback);
    }

    @Override
    protected final String getApiPath(){
        // Example: uid 42, sid s1 and file name my pic.jpg give
        // /api/uploadFile?id=1&uid=42&sid=s1&uuid=<device uuid>&file_name=my+pic.jpg&genthumb=1.
        // Only file_name is URL-encoded, and a null sid appears as the text null.
        StringBuilder sb = new StringBuilder("/api");
        sb.append("/uploadFile?id=").append(idValue).
        append("&uid=").append(uid).
        append("&sid=").append(sid).
        append("&uuid=").append(DeviceUtil.getUuid()).
        append("&file_name=").append(encodeQueryValue(fileName)).
        append("&genthumb=1");
        return sb.toString();
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception is not expected; it is
     * rethrown unchecked instead of being declared.
     */
    private static String encodeQueryValue(String value){
        try{
            return URLEncoder.encode(value, "UTF-8");
        }catch(UnsupportedEncodingException e){
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the inherited param field without a cast, as no param object was passed to super().
     */
    @Override
    public final Params getParam(){
        return param;
    }

    @Override
    protected final TypeReference getSubPojoType(){
        return responseType;
    }
}
