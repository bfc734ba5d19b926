/*
 * Saves a bitmap as a JPEG under the app data path on a background thread, then reports the
 * outcome to whichever activity started it. mOrigin picks which activity type receives the
 * callback: 1 RepostActivity, 2 MainActivity, 3 ServiceCatchActivity, and any other value skips
 * it. doInBackground writes the file, asks the media scanner to index it and calls setImageSaved
 * with the path and a caption built by getCaption. onPostExecute then reads the shared imageSaved
 * field, not the task result, to decide whether to show a confirmation.
 */
package com.weldelix.tumbdown.Async;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.RepostActivity;
import com.weldelix.tumbdown.Activity.ServiceCatchActivity;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.Debug;
import com.weldelix.tumbdown.Util.Util;

import java.io.File;
import java.io.FileOutputStream;

public class SampleSaver extends AsyncTask<Integer, Integer, Boolean> {   
	   
    /** Declare Variables **/
    Bitmap mBitmap;
    /**
     * Set in doInBackground and read in onPostExecute; it is the only success signal, since
     * doInBackground returns null.
     */
    boolean imageSaved = false;
    Activity mActivity;
    String mName;
    String mCaption;
    String mUsername;
    /**
     * When true, onPostExecute shows no saved message.
     */
    boolean mSpyMode;
    boolean mRepost;
    int mOrigin;
    
    public SampleSaver(Activity a, Bitmap b, String name, Boolean spy, Boolean repost, String caption, int origin, String username) {        
    	
        mName = name;
        mActivity = a;
        mSpyMode = spy;
        mRepost = repost;
        mBitmap = b;
        mCaption = caption;
        mOrigin = origin;
        mUsername = username;
    }
    
    protected Boolean doInBackground(Integer... params) { 	
	    // prepare dir
        File newdir = new File(Util.getAppDataPath()); 
	    // If mkdirs fails, the FileOutputStream below throws and the catch reports imageSaved as
	    // false.
	    if(newdir.exists()) { 
	            Debug.d("CAMERA",Util.getAppDataPath());
	    } else  { 
	            Debug.d("CAMERA","Creating samples dir");
	            newdir.mkdirs(); 
	    }	    
    	try {
    		
            // A null or recycled bitmap skips writing, but setImageSaved is still called with
            // false and the same path.
            if (mBitmap != null && !mBitmap.isRecycled()) {
	        	// save bitmap
		    	FileOutputStream out = new FileOutputStream(Util.getAppDataPath() + mName + ".jpg");
		    	// The finally block closes the stream even when compress throws; quality 100 is
		    	// the highest JPEG quality.
		    	try {
		    		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    	} finally {
		    		out.close();
		    	}
		    	
		    	// notify MediaStore
		    	MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
		    		    new String[] {Util.getAppDataPath() + mName + ".jpg"}, null, null);
		    	
		    	// Marked saved only after the stream is closed and the scan has been requested.
		    	imageSaved = true;       
        	}
        	else
        		imageSaved = false;
            
            // origin: 1 repost, 2 app, 3 service
            if (mOrigin == 1) 
            	((RepostActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            else if(mOrigin == 2)
            	((MainActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            else if(mOrigin == 3)
            	((ServiceCatchActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
        } catch (Exception e) {
            // Forces imageSaved to false and still notifies the activity, so a failure also
            // produces a callback.
            e.printStackTrace();
            imageSaved = false;
            
            if (mOrigin == 1) 
            	((RepostActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            else if(mOrigin == 2)
            	((MainActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            else if(mOrigin == 3)
            	((ServiceCatchActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
        } catch (Throwable e) {
            // A Throwable that is not an Exception, for example an OutOfMemoryError during
            // compress, keeps imageSaved at its current value, which is false unless the error
            // came after it was set.
            if (mOrigin == 1) 
            	((RepostActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            else if(mOrigin == 2)
            	((MainActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            else if(mOrigin == 3)
            	((ServiceCatchActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
        }
        
        // onPostExecute ignores this result.
        return null;
    }            
    
    
    protected void onPostExecute(Boolean success) {
       	    	
	    super.onPostExecute(success);  
	    
	    // user mode
	    if(!mSpyMode) {
	    	if(imageSaved) {        		
	    		
	    		// Origin 3 gets no message here.
	    		if (mOrigin == 1) {
	    			((RepostActivity) mActivity).ShowMessageSaved(mActivity.getString(R.string.media_saved) + " " + Util.getAppDataPath() + mName + ".jpg");
	    		}
	    		else if (mOrigin == 2) {
	    			((MainActivity) mActivity).ShowMessageSaved(mActivity.getString(R.string.media_saved) + " " + Util.getAppDataPath() + mName + ".jpg");
        		}
        	}
	    }
	}
    
    private String getCaption() {
    	
    	return "#TiLoader @" + mUsername + " " + mActivity.getString(R.string.with) + " @sampleappaccount\n\n" + mCaption ;
    }
}
