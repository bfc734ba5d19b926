/*
 * Watches the system clipboard while the service runs and opens ServiceCatchActivity for copied
 * post links. onCreate registers a listener that onDestroy unregisters. On each clip change the
 * first item is read as text or, failing that, as a URI. A "ServiceActive" preference equal to
 * "false" makes that clip be ignored and flips the flag to "true"; otherwise vine, tumblr or
 * instagram post links are passed on in the "url" extra.
 */
package com.weldelix.tumbdown.Service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import com.weldelix.tumbdown.Activity.ServiceCatchActivity;
import com.weldelix.tumbdown.Util.Debug;

public class ClipboardMonitor extends Service {
	final String TAG = "ClipboardMonitor";
	private ClipboardManager mCM;
	private ClipboardListener mClipListener;

	@Override
	public void onCreate() {
		mCM = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		mClipListener = new ClipboardListener();
		mCM.addPrimaryClipChangedListener(mClipListener);
	}

	@Override
	public void onDestroy() {
		mCM.removePrimaryClipChangedListener(mClipListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can't bind; the service runs only when started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
		@Override
		public void onPrimaryClipChanged() {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = clipboard.getPrimaryClip();

			if (cd != null) {
				// Only the first item of a multi-item clip is examined.
				ClipData.Item item = cd.getItemAt(0);

				// Gets the clipboard as text.
				CharSequence pasteText = item.getText();

				Debug.e(TAG, pasteText + "");

				// Text is preferred, and a URI is used only when the item has no text.
				String url = pasteText != null ? pasteText.toString() : null;
				if (url == null) {
					Uri pasteUri = item.getUri();
					if (pasteUri == null) {
						Debug.e("ClipboardManager", "Clipboard contains an invalid data type");
						return;
					}
					url = pasteUri.toString();
				}

				SharedPreferences settings = getSharedPreferences("com.billApps.TiLoader",
						Context.MODE_PRIVATE);

				// skip this clip once and mark the service active
				String firstContent = settings.getString("ServiceActive", null);
				// A missing preference (null) counts as active, so clips are checked from the
				// first change.
				if (firstContent != null && firstContent.equals("false")) {
					SharedPreferences.Editor prefsEditor = getSharedPreferences("com.billApps.TiLoader", Context.MODE_PRIVATE)
							.edit();
					prefsEditor.putString("ServiceActive", "true");
					// commit writes the flag synchronously and returns only after it is stored.
					prefsEditor.commit();
				}
				else {

					// check url
					if (url.startsWith("https://vine.co/v/") || url.startsWith("http://vine.co/v/") || url.startsWith("https://www.vine.co/v/") || url.startsWith("http://www.vine.co/v/") || url.contains("tumblr.com/post/") || url.startsWith("https://instagram.com/p/") || url.startsWith("http://instagram.com/p/") || url.startsWith("https://www.instagram.com/p/") || url.startsWith("http://www.instagram.com/p/")) {

						// call catch activity
						Intent intent = new Intent(getApplicationContext(), ServiceCatchActivity.class);
						// NEW_TASK is required to start an activity from a service's application
						// context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("url", url);
						getApplicationContext().startActivity(intent);
					}
				}
			}
		}
	}
}
