/*
 * Wraps one nullable fileId read from the JSON key of the same name; with no empty constructor,
 * every instance is built through the annotated one.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 文件的一些摘要信息. <br>
 */
public final class FileRef extends BasePojo {
    public Integer fileId;

    public FileRef(@JsonProperty("fileId") Integer fileId) throws IllegalAccessException, JsonException {
        this.fileId = fileId;
        checkMissing();
    }
}
