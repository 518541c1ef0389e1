/*
 * Mutable record of a file path, an optional open output stream and an existence flag.
 */
package com.velnebex.guidemaster.io.storage;

import java.io.FileOutputStream;

/**
 * 描述：文件句柄
 */
public final class FileHandle {

    /**
     * 文件路径
     */
    public String path;

    public FileOutputStream stream;

    /**
     * 是否存在该文件
     */
    public boolean exists;
}
