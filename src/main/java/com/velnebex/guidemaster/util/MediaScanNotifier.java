/*
 * Asks the system media scanner to index one file. The constructor connects, the connected
 * callback starts the scan, and the completion callback disconnects. Callers only need to
 * construct the object.
 */
package com.velnebex.guidemaster.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {  
	
	private MediaScannerConnection mConn;   
    private File mFile;   
    
    
    public MediaScanNotifier(Context context, File file) {   
        mFile = file;   
        mConn = new MediaScannerConnection(context, this);
        mConn.connect();
    }
    
    @Override
    public void onMediaScannerConnected() {
    	// The scan starts here because it needs the connection to be up. A null MIME type lets the
    	// scanner work out the type from the file extension.
    	mConn.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override   
    public void onScanCompleted(String path, Uri uri) { 
        mConn.disconnect();
    }   
}
