/*
 * Shows one media item (photo, video or audio) received as a StoryInfo extra, lets the user stamp
 * the author's picture and name onto a photo at a chosen position and style, and saves or shares
 * the result. onCreate reads the extras, starts asynchronous loads that fill mBitmap and
 * mBitmapUser, and wires the widgets; the position and style handlers then rebuild mBitmapResult
 * through setInstaImage. Sharing a photo saves mBitmapResult through SampleSaver, and
 * setImageSaved takes the outcome and launches the share intent. Video and audio are handed off to
 * DownloadProgress, while saving a photo downloads the original file through saveFile. The shared
 * codes are style 1 light and 2 dark, and position 3 left, 4 right, 5 bottom, 6 top and 7 no
 * author; the quick action ids and setSelected types use the same codes.
 */
package com.weldelix.tumbdown.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.weldelix.tumbdown.Async.SampleSaver;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.BitmapUtil;
import com.weldelix.tumbdown.Util.Debug;
import com.weldelix.tumbdown.Util.ImageUtil;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import londatiga.android.quickaction.ActionItem;
import londatiga.android.quickaction.QuickAction;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RepostActivity extends AppCompatActivity {
    Toolbar mToolbar;

    StoryInfo mSi;

    /**
     * Photo as loaded from the network; it stays null until the loader finishes and is never set
     * for audio or video.
     */
    Bitmap mBitmap;
    /**
     * Author avatar, needed together with mBitmap before any overlay can be composed.
     */
    Bitmap mBitmapUser;
    /**
     * Bitmap currently shown and the one that gets saved; it is either a composite built by
     * BitmapUtil or the same object as mBitmap when no author is shown.
     */
    Bitmap mBitmapResult;
    ImageView inst_picture;
    VideoView inst_video;
    QuickAction mQuickAction;

    ImageButton mSave;
    ImageButton mShare;
    ImageButton mAuthor;
    View mAuthorSeparator;
    LinearLayout mAuthorlayout;
    ImageButton mRepost;

    TextView mStyleLigth;
    TextView mStyleDark;

    ImageButton mPositionLeft;
    ImageButton mPositionRight;
    ImageButton mPositionBottom;
    ImageButton mPositionTop;
    ImageButton mNoAuthor;


    boolean mAuthorState = false;
    /**
     * Tap guard for video: 0 right after the video was paused by a touch, so the next tap on the
     * still picture only resets it to 1 instead of restarting playback.
     */
    int mFirstTime = 1;

    // caller id; 2 returns to MainActivity on back
    int mOriginalCall = 0;

    /**
     * Starts at 7 (no author), which matches the no-author selection made at the end of onCreate.
     */
    int mPositionAuthor = 7;
    /**
     * Starts at 1 (light), so choosing a position before any style gives a light overlay.
     */
    int mStyleAuthor = 1;

    /**
     * Outcome of the last save reported to setImageSaved; mSavedPath is the file the share intents
     * attach.
     */
    boolean mSaveSate;
    String mSavedPath;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry sessions are opened here and closed in onStop, so each visible period of the
        // activity counts as one session.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repost);

        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView titleToolbar = (TextView) mToolbar.findViewById(R.id.title_toolbar);
        titleToolbar.setText(getString(R.string.download));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow repeats the back-key behaviour in onKeyDown: caller code 2
                // reopens MainActivity before this activity closes.
                if(mOriginalCall==2) {
                    Intent di = new Intent(RepostActivity.this, MainActivity.class);
                    startActivity(di);
                }
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // -----------------------------------------------------------------------------------------
        // create quick action
        // -----------------------------------------------------------------------------------------
        ActionItem action_light    = new ActionItem(1, "", getResources().getDrawable(R.drawable.light));
        // Action ids 1 to 7 reuse the style and position codes, so the click listener can copy
        // actionId straight into mStyleAuthor or mPositionAuthor.
        ActionItem action_dark     = new ActionItem(2, "",  getResources().getDrawable(R.drawable.dark));

        ActionItem action_left     = new ActionItem(3, "",  getResources().getDrawable(R.drawable.left));
        ActionItem action_right    = new ActionItem(4, "",  getResources().getDrawable(R.drawable.right));
        ActionItem action_bottom   = new ActionItem(5, "",  getResources().getDrawable(R.drawable.bottom));
        ActionItem action_top      = new ActionItem(6, "",  getResources().getDrawable(R.drawable.top));
        ActionItem action_noauthor = new ActionItem(7, "",  getResources().getDrawable(R.drawable.no_author));

        // Sticky items leave the popup open after a tap, so style and position can be changed one
        // after the other while the preview updates.
        action_light.setSticky(true);
        action_dark.setSticky(true);
        action_left.setSticky(true);
        action_right.setSticky(true);
        action_bottom.setSticky(true);
        action_top.setSticky(true);
        action_noauthor.setSticky(true);

        mQuickAction = new QuickAction(this);
        // The list order differs from the id order: index 0 light, 1 dark, 2 bottom, 3 top, 4
        // left, 5 right, 6 no author. The listener works on these indexes, while the ids carry the
        // codes.
        mQuickAction.addActionItem(action_light);
        mQuickAction.addActionItem(action_dark);
        mQuickAction.addActionItem(action_bottom);
        mQuickAction.addActionItem(action_top);
        mQuickAction.addActionItem(action_left);
        mQuickAction.addActionItem(action_right);
        mQuickAction.addActionItem(action_noauthor);

        // getExtras() is dereferenced directly, so this activity must be started with a StoryInfo
        // parcelable and an OriginalCall int in its extras.
        mSi = getIntent().getExtras().getParcelable("StoryInfo");

        if(mSi!=null) mSi.dumpStory();
        
        //-----------------------------------------------------------------------------------------
        // check the original caller
        //-----------------------------------------------------------------------------------------
        mOriginalCall = getIntent().getExtras().getInt("OriginalCall");

        /// -----------------------------------------------------------------------------------------
        // select the no-author quickaction
        /// -----------------------------------------------------------------------------------------
        mQuickAction.setActionSelected(6, true);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                // Indexes 0 and 1 are the style items. A style is shown as selected only while an
                // author position is active, because with no author there is no overlay to style.
                if(pos<2){
                    mStyleAuthor = actionId;
                    for(int i=0; i<2; i++) {
                        if (mPositionAuthor != 7) {
                            source.setActionSelected(i, pos == i);
                        } else {
                            source.setActionSelected(i, false);
                        }
                    }
                }
                else {
                    // Any other index is a position item; for example a tap on index 2 stores
                    // actionId 5 (bottom) and highlights only index 2 among indexes 2 to 6.
                    mPositionAuthor = actionId;
                    for (int i = 2; i < 7; i++) {
                        source.setActionSelected(i, pos == i);
                    }
                }
                // Choosing no author clears every other highlight, including both styles.
                if (pos == 6) {
                    for (int i = 0; i < 6; i++) {
                        source.setActionSelected(i, false);
                    }
                }
                // Choosing a real position (indexes 2 to 5) restores the highlight of the current
                // style: mStyleAuthor 1 selects index 0 and 2 selects index 1.
                if (pos > 1 && pos < 6) {
                    for (int i = 0; i < 2; i++) {
                        source.setActionSelected(i, mStyleAuthor == i + 1);
                    }
                }

                if(mPositionAuthor != 7){
                    // The popup is shown only after mAuthor has checked that both mBitmap and
                    // mBitmapUser are loaded, so the composer gets non-null inputs here.
                    mBitmapResult = BitmapUtil.CreateInstaPictureWithAuthor(mBitmap, mBitmapUser, mSi.username, mStyleAuthor, mPositionAuthor, RepostActivity.this);
                    inst_picture.setImageBitmap(mBitmapResult);
                }
                else {
                    mBitmapResult = mBitmap;
                    inst_picture.setImageBitmap(mBitmap);
                }
            }
        });
        // Both bitmaps are cleared before the loads start, so the null checks elsewhere mean the
        // media has not arrived yet.
        mBitmap = null;
        mBitmapUser = null;
        inst_picture = (ImageView) findViewById(R.id.media_picture);
        inst_video = (VideoView) findViewById(R.id.media_video);

        // For video the still picture is shown first as a poster, and the VideoView stays hidden
        // until the first tap.
        if (mSi.isVideo) {
            inst_picture.setVisibility(View.VISIBLE);
            inst_video.setVisibility(View.GONE);

            // Gives the video a 3:4 portrait frame from the screen width; for example a width of
            // 1080 px gives a height of 1440 px.
            inst_video.getLayoutParams().height = Util.getScreenWidth(this) * 4 / 3;
            inst_video.setVideoURI(Uri.parse(mSi.videoHQ));
            inst_video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each touch toggles playback and swaps which view is visible; returning false
                    // leaves the event unconsumed.
                    if (inst_video.isPlaying()) {
                        inst_video.pause();
                        inst_picture.setVisibility(View.VISIBLE);
                        inst_video.setVisibility(View.GONE);
                        mFirstTime = 0;
                    } else {
                        inst_video.start();
                        inst_picture.setVisibility(View.GONE);
                        inst_video.setVisibility(View.VISIBLE);
                        inst_video.getLayoutParams().height = Util.getScreenWidth(RepostActivity.this) * 4 / 3;
                    }

                    return false;
                }
            });
            inst_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback starts from the picture only when the video is stopped and the
                    // guard was not just cleared by a pause.
                    if (!inst_video.isPlaying() && mFirstTime != 0) {
                        inst_video.start();
                        inst_picture.setVisibility(View.GONE);
                        inst_video.setVisibility(View.VISIBLE);
                    }
                    mFirstTime = 1;
                }
            });

            // The video poster only fills the picture view and does not set mBitmap, so the author
            // overlay and image saving stay unavailable for video.
            ImageUtil.getImageLoader(RepostActivity.this).loadImage(mSi.photoHQ, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    inst_picture.setImageBitmap(Util.getThumbnail(RepostActivity.this, loadedImage));
                }
            });
        }
        else if(mSi.isAudio) {
            inst_picture.setVisibility(View.VISIBLE);
            inst_video.setVisibility(View.GONE);
            // Audio has no image, so a fixed drawable is shown and mBitmapResult stays null; audio
            // saving goes through DownloadProgress instead.
            inst_picture.setImageResource(R.drawable.audio);
        }
        else {
            inst_picture.setVisibility(View.VISIBLE);
            inst_video.setVisibility(View.GONE);

            ImageUtil.getImageLoader(RepostActivity.this).displayImage(mSi.photoHQ, inst_picture, ImageUtil.mDisplayOptions,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // mBitmapResult is aliased to the plain photo, so saving or sharing
                            // before any author choice stores the unmodified image.
                            mBitmap = bitmap;
                            mBitmapResult = mBitmap;
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String s, View view, int i, int i1) {

                        }
                    }
            );
            // The avatar loads separately, so the overlay can be offered only after both of these
            // callbacks have run.
            ImageUtil.getImageLoader(RepostActivity.this).loadImage(mSi.userPhoto, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBitmapUser = loadedImage;
                }
            });

        }

        mSave = (ImageButton)findViewById(R.id.save);
        mShare = (ImageButton)findViewById(R.id.share);
        mAuthor = (ImageButton)findViewById(R.id.author);
        mAuthorSeparator = findViewById(R.id.author_separator);

        mStyleLigth = (TextView)findViewById(R.id.style_light);
        mStyleDark  = (TextView)findViewById(R.id.style_dark);

        mPositionLeft = (ImageButton)findViewById(R.id.position_left);
        mPositionRight = (ImageButton)findViewById(R.id.position_right);
        mPositionBottom = (ImageButton)findViewById(R.id.position_bottom);
        mPositionTop  = (ImageButton)findViewById(R.id.position_top);
        mNoAuthor     = (ImageButton)findViewById(R.id.no_author_im);

        mAuthorlayout = (LinearLayout)findViewById(R.id.author_layout);// to show/hide the author layout

        // The author button starts hidden for every media type; for video the whole author panel
        // and its separator are hidden too.
        mAuthor.setVisibility(View.GONE);
        if(mSi.isVideo) {
            mAuthorlayout.setVisibility(View.GONE);
            mAuthor.setVisibility(View.GONE);
            mAuthorSeparator.setVisibility(View.GONE);
        }

        SetListeners();

        //-------------------------------------------------------------------------------------
        //mark no-author as selected
        //-------------------------------------------------------------------------------------
        setSelected(mNoAuthor, 7, true);
    }

    /**
     *  Set the listeners for all the images
     */
    private void SetListeners() {

        // The style buttons do nothing while no author is shown. The new style is stored before
        // setInstaImage because the composer reads mStyleAuthor, and the highlight changes only
        // when composing succeeds.
        mStyleLigth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(mPositionAuthor!= 7) {
                        mStyleAuthor = 1;
                        if (setInstaImage()) {
                            setSelected(mStyleLigth, 1, true);
                            setSelected(mStyleDark, 2, false);
                        }
                    }
                }
            }
        );

        mStyleDark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPositionAuthor!= 7) {
                    mStyleAuthor = 2;
                    if (setInstaImage()) {
                        setSelected(mStyleLigth, 1, false);
                        setSelected(mStyleDark, 2, true);
                    }
                }
            }
        }
        );

        // Each position button follows the same order: store the code, recompose, then move the
        // highlight only when setInstaImage succeeded, so a tap made before the media has loaded
        // leaves the widgets unchanged.
        mPositionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //position selection
                mPositionAuthor = 3;
                //update image
                if (setInstaImage()) {

                    //update widget selecton
                    setSelected(mPositionLeft, 3, true);
                    setSelected(mPositionRight, 4, false);
                    setSelected(mPositionBottom, 5, false);
                    setSelected(mPositionTop, 6, false);
                    setSelected(mNoAuthor, 7, false);

                    // The style highlights are restored because an earlier no-author choice
                    // cleared them.
                    updateStyleSelection();
                }
            }
        }
        );

        mPositionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //position selection
                mPositionAuthor = 4;
                //update image
                if (setInstaImage()) {

                    //update widget selecton
                    setSelected(mPositionLeft, 3, false);
                    setSelected(mPositionRight, 4, true);
                    setSelected(mPositionBottom, 5, false);
                    setSelected(mPositionTop, 6, false);
                    setSelected(mNoAuthor, 7, false);

                    updateStyleSelection();
                }
            }
        }
        );

        mPositionBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //position selection
                mPositionAuthor = 5;
                //update image
                if (setInstaImage()) {

                    //update widget selecton
                    setSelected(mPositionLeft, 3, false);
                    setSelected(mPositionRight, 4, false);
                    setSelected(mPositionBottom, 5, true);
                    setSelected(mPositionTop, 6, false);
                    setSelected(mNoAuthor, 7, false);

                    updateStyleSelection();
                }
            }
        }
        );

        mPositionTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //position selection
                mPositionAuthor = 6;
                //update image
                if (setInstaImage()) {

                    //update widget selecton
                    setSelected(mPositionLeft, 3, false);
                    setSelected(mPositionRight, 4, false);
                    setSelected(mPositionBottom, 5, false);
                    setSelected(mPositionTop, 6, true);
                    setSelected(mNoAuthor, 7, false);

                    updateStyleSelection();
                }
            }
        }
        );

        // Choosing no author puts the plain photo back and also clears both style highlights,
        // mirroring the quick action.
        mNoAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //position selection
                mPositionAuthor = 7;
                //update image
                if (setInstaImage()) {

                    //update widget selecton
                    setSelected(mPositionLeft, 3, false);
                    setSelected(mPositionRight, 4, false);
                    setSelected(mPositionBottom, 5, false);
                    setSelected(mPositionTop, 6, false);
                    setSelected(mNoAuthor, 7, true);
                    setSelected(mStyleLigth, 1, false);
                    setSelected(mStyleDark, 2, false);
                }
            }
        }
        );

        mAuthor.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {

                                           // The quick action opens only for non-video media whose
                                           // photo and avatar have both loaded, because its
                                           // listener composes without further checks.
                                           if(mSi.isVideo) {
                                               Util.showToast(RepostActivity.this, getString(R.string.no_supported_yet_for_video));
                                           }
                                           else if(mBitmap == null || mBitmapUser == null){
                                               Util.showToast(RepostActivity.this, getString(R.string.wait_media));
                                           }
                                           else{
                                               mQuickAction.show(view);
                                           }
                                       }
                                   }
        );

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video and audio are downloaded by DownloadProgress from audioUrl or videoHQ.
                // Photos are downloaded again from photoHQ, so a save always stores the original
                // image without the author overlay.
                if (mSi.isVideo || mSi.isAudio) {

                    Intent di = new Intent(RepostActivity.this, DownloadProgress.class);
                    if(mSi.isAudio) {
                        di.putExtra("path", mSi.audioUrl);
                    }
                    else{
                        di.putExtra("path", mSi.videoHQ);
                    }
                    di.putExtra("caption", mSi.caption);
                    di.putExtra("username", mSi.username);
                    startActivity(di);
                    Util.showToast(RepostActivity.this, getString(R.string.download_started_background));
                } else {
                    saveFile(false, false, mSi.photoHQ);
                }
            }
        }
        );

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the string "false" to the ServiceActive preference before sharing; commit
                // writes it synchronously.
                SharedPreferences.Editor  prefs = getSharedPreferences("com.billApps.TiLoader", MODE_PRIVATE).edit();
                prefs.putString("ServiceActive", "false");
                prefs.commit();

                if (mSi.isVideo || mSi.isAudio) {

                    Intent di = new Intent(RepostActivity.this, DownloadProgress.class);
                    if(mSi.isAudio) {
                        di.putExtra("path", mSi.audioUrl);
                    }
                    else{
                        di.putExtra("path", mSi.videoHQ);
                    }
                    // The extra repost flag tells DownloadProgress that this download was started
                    // for sharing rather than for a plain save.
                    di.putExtra("repost", "yess");
                    di.putExtra("caption", mSi.caption);
                    di.putExtra("username", mSi.username);
                    startActivity(di);
                }
                else{
                    // Photos are shared from mBitmapResult, so any author overlay is included; the
                    // share intent starts later from setImageSaved once the file is written.
                    saveImage(true, false);
                }
            }
        }
        );
    }

    /**
     * Updates the style widgets to match the current author style
     */
    private void updateStyleSelection()
    {
        // Any value other than 1 is treated as dark.
        if(mStyleAuthor==1) {
            setSelected(mStyleLigth, 1, true);
            setSelected(mStyleDark, 2, false);
        }
        else {
            setSelected(mStyleLigth, 1, false);
            setSelected(mStyleDark, 2, true);
        }
    }

    /**
     * On Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On Pause
     */
    @Override
    protected void onPause(){
        super.onPause();
    }


    /**
     * Destroy
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unbinding the drawables of the whole view tree lets their bitmaps be released with the
        // activity.
        Util.unbindDrawables(findViewById(R.id.root_view));

        // Only a separate composite is recycled; when mBitmapResult is mBitmap, that bitmap came
        // from the image loader and is not recycled here.
        if(mBitmapResult != null && mBitmapResult!=mBitmap) {
            mBitmapResult.recycle();
            mBitmapResult=null;
        }
    }

    /**
     * On back pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 handles a held back key only once; the key is consumed so the default
        // finish and animation do not run as well.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            if(mOriginalCall==2) {
                Intent di = new Intent(RepostActivity.this, MainActivity.class);
                startActivity(di);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Build the repost caption
     */
    private String getCaption()
    {
        // Builds a fixed hashtag and credit line naming the author, then a blank line and the
        // original caption; for username ana and caption Hi it ends with @ana, the credit handle,
        // two newlines and Hi.
        return "#EzRepost @"+mSi.username+" "+getString(R.string.with)+" @exampleapp\n\n" +mSi.caption ;
    }

    /**
     * This method is executed when the image has been saved
     */
    public void setImageSaved(boolean ok, String path, boolean share, boolean shareInstagram, String caption) {
        // Records the save outcome. When the save worked and both share flags are set, the
        // Instagram route wins; it copies the repost caption to the clipboard first. When the save
        // failed, nothing is shared.
        mSaveSate = ok;
        mSavedPath = path;

        if(shareInstagram && mSaveSate) {
            Util.copyToClipBoard(RepostActivity.this, getString(R.string.caption), getCaption());
            startShareInstagremIntent();
        }
        else if(share && mSaveSate) {
            startShareIntent();
        }
    }

    /**
     * Save the image
     */
    private void saveImage(boolean share, boolean sharelInsta) {
        // mBitmapResult is null until the photo has loaded, and it always stays null for audio, so
        // in those cases the user only gets the wait-for-media message.
        if(mBitmapResult!=null) {
            inst_picture.buildDrawingCache();
            // The file name is the local time in the yyyyMMdd_HHmmss pattern followed by a suffix,
            // so names sort by when they were saved.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = timeStamp+"_EZRepost";
            // Composed images pass caption and username; saveFile passes empty strings. Both
            // report to this activity as origin 1.
            new SampleSaver(RepostActivity.this, mBitmapResult, fileName, share, sharelInsta, mSi.caption, 1, mSi.username).execute(0);
        }
        else{
            Util.showToast( RepostActivity.this, getString(R.string.wait_media));
        }
    }

    /**
     * Save file, for images and gifs
     */
    private void saveFile(final boolean share, final boolean instagram, final String url){
        Debug.e("saveFile", "save file called");
        // The indeterminate progress dialog blocks the screen until the download callback
        // dismisses it on either outcome.
        final ProgressDialog dialog = ProgressDialog.show(RepostActivity.this, "", RepostActivity.this.getString(R.string.downloading), true);
        dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();

        // FileAsyncHttpResponseHandler writes the response body to a file and passes that File to
        // onSuccess.
        client.get(url, new FileAsyncHttpResponseHandler(RepostActivity.this) {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

                if(dialog!=null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Util.showToast(RepostActivity.this, RepostActivity.this.getString(R.string.error));
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String fileName = timeStamp + "_TILoader";
                // The type comes from a case-insensitive substring match on the whole URL, and
                // image extensions are tested first. A URL containing both gif and png is decoded
                // as an image, and a URL matching neither gets no message after the dialog closes.
                if (url.toLowerCase().contains("jpg") || url.toLowerCase().contains("png") || url.toLowerCase().contains("jpeg")) {
                    // The image is decoded and re-encoded by SampleSaver instead of being copied,
                    // and a file that fails to decode is reported as an error.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        //save bitmap fileName
                        new SampleSaver(RepostActivity.this, bitmap, fileName, share, instagram, "", 1, "").execute(0);

                    } else {
                        Util.showToast(RepostActivity.this, RepostActivity.this.getString(R.string.error));
                    }
                } else if (url.toLowerCase().contains("gif")) {
                    // GIFs are copied byte for byte, because decoding them to a Bitmap would keep
                    // only one frame.
                    String finalFilename = fileName + ".gif";
                    // The folder and the name are joined without a separator, so this relies on
                    // getAppDataPath returning a path that ends with one.
                    if (moveFile(file.getPath(), finalFilename, Util.getAppDataPath()))
                        Util.showToast(RepostActivity.this, RepostActivity.this.getString(R.string.media_saved) + " " + Util.getAppDataPath() + finalFilename);
                    else
                        Util.showToast(RepostActivity.this, RepostActivity.this.getString(R.string.error));
                }
            }
        });
    }

    /**
     * Move a downloaded file to another folder; false when the copy failed
     */
    private boolean moveFile(String filePath, String fileName, String path) {

        // Copies filePath to path plus fileName in 1 KB chunks and leaves the source file in
        // place; the folder is created first when it is missing.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            File newDir = new File(path);
            if (newDir.exists() == false) {
                newDir.mkdirs();
            }
            inputStream = new FileInputStream(filePath);
            outputStream = new FileOutputStream(path + fileName);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            // Each stream is set to null right after a successful close, so the finally block
            // closes only a stream left open by an exception.
            inputStream = null;

            // write the output file (You have now copied the file)
            outputStream.flush();
            outputStream.close();
            outputStream = null;
            // True is returned only after the output has been flushed and closed; any exception is
            // logged and leads to false.
            return true;

        } catch (FileNotFoundException fnfe1) {
            Debug.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Debug.e("tag", e.getMessage());
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                Debug.e("tag", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Start the intent to share on instagram
     */
    private void startShareInstagremIntent() {
        // The share goes straight to the Instagram app package with the saved file as a file Uri.
        // When Util.checkVineInstalled returns false, only an error toast is shown.
        if(Util.checkVineInstalled(RepostActivity.this) == true) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mSavedPath)));
            // The text extra carries only the raw caption; the credited caption is the one copied
            // to the clipboard by setImageSaved.
            share.putExtra(Intent.EXTRA_TEXT, mSi.caption);
            share.setPackage("com.instagram.android");
            startActivity(share);
        }
        else {
            Util.showToast(RepostActivity.this, getString(R.string.error_install_vine));
        }

    }

    /**
     * Start the intent share
     */
    @SuppressLint("WrongConstant")
    private void startShareIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the share in its own task entry, and the lint
        // suppression above covers this flag.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mSavedPath)));
        share.putExtra(Intent.EXTRA_TEXT, mSi.caption);
        // The chooser lets the user pick any app that accepts a JPEG stream; mSavedPath must
        // already have been set by setImageSaved.
        startActivity(Intent.createChooser(share, RepostActivity.this.getString(R.string.share_title)));
    }

    /**
     * Show the message of image saved
     */
    public void ShowMessageSaved(String message)
    {
        // Public so that code outside this activity can show a save message on it.
        Util.showToast(RepostActivity.this, message);
    }

    /**
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_media, menu);
        return true;
    }

    /**
     * Home button closes the activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the activity without the MainActivity relaunch or the slide
        // animation that the back key and the toolbar listener apply.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the preview with the author info if the media is ready; returns whether it succeeded
     */
    private boolean setInstaImage(){
        boolean resultOk = false;
        // Video always fails here with a not-supported toast, so no position or style widget
        // changes for video.
        if(mSi.isVideo) {
            Util.showToast(RepostActivity.this, getString(R.string.no_supported_yet_for_video));
        }
        else if(mPositionAuthor != 7) {
            // A composite needs both the photo and the avatar, while the no-author case below
            // needs only the photo.
            if(mBitmap == null || mBitmapUser ==null){
                Util.showToast(RepostActivity.this, getString(R.string.wait_media));
            }
            else{
                // Each call builds a new composite from the untouched mBitmap, so changing
                // position or style never stacks one overlay on another.
                mBitmapResult = BitmapUtil.CreateInstaPictureWithAuthor(mBitmap, mBitmapUser, mSi.username, mStyleAuthor, mPositionAuthor, RepostActivity.this);
                inst_picture.setImageBitmap(mBitmapResult);
                resultOk = true;
            }
        }
        else{
            //no_author
            if(mBitmap == null){
                Util.showToast(RepostActivity.this, getString(R.string.wait_media));
            }
            else{
                mBitmapResult = mBitmap;
                inst_picture.setImageBitmap(mBitmap);
                resultOk = true;
            }
        }

        return resultOk;
    }

    /**
     * Set view selcted
     */
    private void setSelected(View v, int type, boolean selected) {
        // type uses the style and position codes: 1 and 2 must be TextViews and change text colour
        // and rounded background, 3 to 7 must be ImageViews and swap to their highlighted icon.
        // Any other type only sets the selected state.
        v.setSelected(selected);

        switch (type) {
            case 1:
                ((TextView)v).setTextColor(selected ?  getResources().getColor(R.color.white):  getResources().getColor(R.color.third));
                v.setBackgroundResource(selected ? R.drawable.border_radius_left_s : R.drawable.border_radius_left);
                break;
            case 2:
                ((TextView)v).setTextColor(selected ?  getResources().getColor(R.color.white):  getResources().getColor(R.color.third));
                v.setBackgroundResource(selected ? R.drawable.border_radius_right_s :R.drawable.border_raduis_right);
                break;
            case 3:
                ((ImageView)v).setImageResource(selected ? R.drawable.left_s : R.drawable.left );
                break;
            case 4:
                ((ImageView)v).setImageResource(selected ? R.drawable.right_s : R.drawable.right );
                break;
            case 5:
                ((ImageView)v).setImageResource(selected ? R.drawable.bottom_s : R.drawable.bottom );
                break;
            case 6:
                ((ImageView)v).setImageResource(selected ? R.drawable.top_s : R.drawable.top);
                break;
            case 7:
                ((ImageView)v).setImageResource(selected ? R.drawable.no_author_s : R.drawable.no_author);
                break;
        }
    }
}
