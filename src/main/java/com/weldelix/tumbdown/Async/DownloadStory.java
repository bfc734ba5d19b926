package com.weldelix.tumbdown.Async;

import android.app.Activity;
import android.os.AsyncTask;

import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.ServiceCatchActivity;
import com.weldelix.tumbdown.Activity.SplashScreen;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.Debug;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

import java.net.URL;

/**
 * Fetches the post at mLink off the UI thread and hands its story info to the calling activity.
 * mOriginalCall picks the activity type: 1 means MainActivity, 2 or 3 mean ServiceCatchActivity.
 * Any other activity type fails on the casts below.
 */
public class DownloadStory extends AsyncTask<URL, Integer, Long> {
	
	Activity mActivity = null;
	int mOriginalCall = 1;
	String mLink = "";
	StoryInfo mSi = null;
	
	public DownloadStory(Activity activity, String link, int originalCall) {		
		mActivity = activity;
		mLink = link;
		mOriginalCall = originalCall;
	}

	@Override
	protected Long doInBackground(URL... urls) {
		
		// download story info
		mSi = Util.GetStory(mActivity, mLink);
		
		// mSi stays null when the fetch fails, and onPostExecute shows the error toast for that
		// case.
		if (mSi != null)
			mSi.dumpStory();
		
		// The result is unused. onPostExecute reads mSi instead.
		return 0l;
    } 
    
    /**
     * After cancel() the framework calls this instead of onPostExecute, and it only logs.
     */
    @Override
    protected void onCancelled() {
    	
    	// notify 
        Debug.e("DownloadStory", "task canceled");
        
    }

    @Override
    protected void onPreExecute()
    {   	    	
    	// Any value other than 1 is cast to ServiceCatchActivity here.
    	if (mOriginalCall == 1)
    		((MainActivity)mActivity).setOnLoading(true);
    	else
    		((ServiceCatchActivity)mActivity).setOnLoading(true);
    }

    @Override
    protected void onPostExecute(Long result) {
        
    	if (isCancelled()){
    		Debug.e("DownloadStory", "onPostExecute return");
    		return;
        }

    	// check story info
    	if(mSi == null) {
    		
    		//show error
    		Util.showToast(mActivity, mActivity.getString(R.string.error));
    		
    		// close loading
    	    if (mOriginalCall == 1)
    	    	((MainActivity)mActivity).setOnLoading(false);
    	    if (mOriginalCall == 2 || mOriginalCall == 3)
    	    	((ServiceCatchActivity)mActivity).setOnLoading(false);
    	    return;
    	}
    	
    	// check if empty
    	if(mSi.videoHQ == null || mSi.videoHQ.equals("")) 
    		if ( mSi.photoHQ == null || mSi.photoHQ.equals("")) 
	    		if ( mSi.audioUrl == null || mSi.audioUrl.equals("")) {
		    		
		    		//show error
		    		Util.showToast(mActivity, mActivity.getString(R.string.unavailable_private_content));
		    		
			    	// close loading
			    	if (mOriginalCall == 1)
			    		((MainActivity)mActivity).setOnLoading(false);
			    	if (mOriginalCall == 2 || mOriginalCall == 3)
				    	((ServiceCatchActivity)mActivity).setOnLoading(false);
			    	return;
					}
    	    	
    	// This is reached only when at least one of the video, photo or audio URLs is non-empty.
    	// Mode 3 takes no action here.
    	if(mSi != null) {
    		
    		// add story
        	if (mOriginalCall == 1) {
        		
                // The interstitial is shown only when ads are on and one has finished loading, so
                // a missing ad never holds back the story.
                if(SplashScreen.ads && SplashScreen.interstitialAd.isAdLoaded())
                	SplashScreen.interstitialAd.show();
	               
                //add
        		((MainActivity)mActivity).AddStoryInBeginning(mSi);
            	
            	// close loading
            	((MainActivity)mActivity).setOnLoading(false);
        	}
    		// prepare downloads
        	else if (mOriginalCall == 2) {
        		
        		// Loading is closed before prepare, and the story is saved only after it is shown.
        		if(SplashScreen.ads && SplashScreen.interstitialAd.isAdLoaded())
                	SplashScreen.interstitialAd.show();
	               
        		// close loading
            	((ServiceCatchActivity)mActivity).setOnLoading(false);
            	
            	// show full story
            	((ServiceCatchActivity)mActivity).prepare(mSi);
            	
            	// add and save
            	Util.AddAndSaveStory(mSi);
        	}
        } 
    }
}
