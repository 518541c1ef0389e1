/*
 * Installs a process-wide handler for uncaught exceptions that shows a short toast, records
 * version and Build fields, writes them with the stack traces to a crash log file, then passes the
 * exception to the previously installed handler or ends the process. init must be called first,
 * because it stores the context used for the toast and captures the earlier handler.
 */
package com.velnebex.guidemaster.log;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.storage.FileHandle;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.util.AppInfo;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public final class CrashHandler implements UncaughtExceptionHandler {
	Context context;
	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static CrashHandler instance = new CrashHandler();
	private UncaughtExceptionHandler defaultHandler;
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	private CrashHandler(){
		
	}
	
	public static CrashHandler getInstance(){
		return instance;
	}
	
	public final void init(Context context){
		this.context = context;
		// The previous default handler is kept so it still runs after this one.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		if(ex != null){
			// Toast needs a thread with a Looper, so a new thread prepares and loops its own to
			// show the message.
			Thread toastThread = new Thread(){
				@Override
				public final void run() {
					Looper.prepare();
					Toast.makeText(context, context.getString(R.string.state_error_quite), Toast.LENGTH_SHORT).show();
					Looper.loop();
				}
			};
			toastThread.start();
			
			deviceInfo.put("versionName", AppInfo.getVersionName());
			deviceInfo.put("versionCode", String.valueOf(AppInfo.getVersionCode()));
			
			// Every declared field of Build is read with a null receiver; a field whose read or
			// toString fails is logged and skipped. The map is a field, so entries from earlier
			// calls remain.
			Field[] fields = Build.class.getDeclaredFields();
			for(Field field : fields){
				try {
					field.setAccessible(true);
					deviceInfo.put(field.getName(), field.get(null).toString());
					String msg =  field.getName() + " : " + field.get(null);
				} catch (Exception e) {
					CrashLogger.logError("an error occured when collect crash info:\n" + e.getMessage());
				}
			}
			
			saveCrashLog(ex);
		}
		if(defaultHandler != null){
			defaultHandler.uncaughtException(thread, ex);
		}else{
			try {
				// With no previous handler, the toast thread gets two seconds before the process
				// is killed.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				CrashLogger.logError("error : " + e.getMessage());
			}
			
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
	
	private String saveCrashLog(Throwable throwable){
		StringBuffer builder = new StringBuffer();
		// One key=value line per entry, in HashMap iteration order, which is unspecified.
		for(Entry<String, String> entry : deviceInfo.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			builder.append(key + "=" + value + "\n");
		}
		
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		// Each nested cause is printed in turn after the top-level trace.
		Throwable cause = throwable.getCause();
		while(cause != null){
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		builder.append(result);
		CrashLogger.logError(result);
		
		String path = null;
		try{
			long currentTime = System.currentTimeMillis();
			// The file is opened from the formatted time and the millisecond timestamp; any
			// failure is logged and leaves path null.
			FileHandle fileHandle = FileStore.openCrashLog(dateFormat.format(new Date()), currentTime);
			FileOutputStream fileOutputStream = fileHandle.stream;
			fileOutputStream.write(builder.toString().getBytes());
			fileOutputStream.close();
			path = fileHandle.path;
		}catch (Exception e) {
			CrashLogger.logError("an error occured while writing file...\n" + e.getMessage());
		}
		
		return path;
	}
}
