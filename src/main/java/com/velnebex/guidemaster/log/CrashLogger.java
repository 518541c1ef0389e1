/*
 * Logs an error under tag devlog, prefixed by simple class name, method and line of the stack
 * frame four entries deep.
 */
package com.velnebex.guidemaster.log;

import android.util.Log;

public final class CrashLogger {
	
	public static void logError(String msg){
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		StackTraceElement caller = elements[4];
		String className = caller.getClassName();
		String codeLine = className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "#" + caller.getLineNumber();
		Log.e("devlog", "from code:" + codeLine + "\n" + msg);
	}
}
