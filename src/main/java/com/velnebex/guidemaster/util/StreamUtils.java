/*
 * Copies streams and reads a content Uri or a file fully into an in-memory ByteArrayOutputStream.
 * Errors are swallowed: copyStream stops silently on a read or write failure, so callers may get
 * partial data. The read methods close their own input stream; the output stream is left to the
 * caller.
 */
package com.velnebex.guidemaster.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.velnebex.guidemaster.log.CrashLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	public static void copyStream(InputStream in, OutputStream out){
		try {
	        byte[] buffer = new byte[1024];   
	        int bytesRead = 0;   
	        
	        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
	        while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {   
	            out.write(buffer, 0, bytesRead);
	        } 
		} catch (Exception e) {
		}
		
    }
	
	/**
	 * 读取content uri为byte array
	 * @param uri
	 * @return
	 */
	public static ByteArrayOutputStream readUriToBytes(Context ctx, Uri uri){
		// Stays null if the Uri cannot be opened. Callers must check for null and also expect
		// possibly truncated content.
		ByteArrayOutputStream bytes = null;

		ContentResolver cr = ctx.getContentResolver();
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			bytes = new ByteArrayOutputStream();
			copyStream(in, bytes);
		} catch (Exception e1) {
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bytes;
	}
	
	/**
	 * 读取file为byte array
	 * @return
	 */
	public static ByteArrayOutputStream readFileToBytes(File file){
		ByteArrayOutputStream bytes = null;

		InputStream in = null;
		try {
			// A missing file is first created empty, so the result is an empty stream rather than
			// null. Null is returned only when creating or opening the file fails.
			if(!file.exists())
				file.createNewFile();
			in = new FileInputStream(file);
			bytes = new ByteArrayOutputStream();
			copyStream(in, bytes);
		} catch (Exception e) {
			CrashLogger.logError("create file error:" + e.getMessage());
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bytes;
	}
	
	/**
	 * A null argument is ignored, and IOExceptions from close are swallowed.
	 */
	public static void closeQuietly(Closeable closeable){
		if(closeable != null)
			try {
				closeable.close();
			} catch (IOException e) {
			}
	}
}
