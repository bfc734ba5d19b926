/*
 * Binds a list of StoryInfo entries to cards in a RecyclerView and wires each card's media and
 * action buttons. Each bind first resets the card, then shows a photo, an audio icon, or a video
 * with a preview image. It stores the position in the views' tags so click handlers look up the
 * story at click time. Saving and sharing either hand the media URL to the DownloadProgress
 * activity or save a bitmap through SampleSaver, taken from the screen or downloaded over HTTP.
 * Deleting goes to the hosting MainActivity, and mFirstTime is shared by the touch and click
 * handlers of every card.
 */
package com.weldelix.tumbdown.Adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.weldelix.tumbdown.Activity.DownloadProgress;
import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.SingleTouchImageViewActivity;
import com.weldelix.tumbdown.Async.SampleSaver;
import com.weldelix.tumbdown.R;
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
import java.util.List;

public class InstagramAdapter extends RecyclerView.Adapter < InstagramAdapter.InstagramViewHolder > {

    private List < StoryInfo > stories;
    private int lastPosition = -1;
    Activity mActivity;
    /**
     * Shared across all cards. It is set to 0 when a touch pauses a playing video and back to 1
     * after every picture click, and the picture click starts a video only while it is not 0.
     */
    int mFirstTime=1;


    /**
     * The list is kept by reference, so the item count and lookups follow later changes the caller
     * makes to it; the caller must then notify the adapter.
     */
    public InstagramAdapter(Activity activity,List < StoryInfo > stories) {
        this.stories = stories;
        mActivity=activity;


    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public void onBindViewHolder(final InstagramViewHolder holder, final int i) {
        final StoryInfo si = stories.get(i);
        // This runs before anything else because the holder may come from another position. It
        // puts back the loading bitmap, drops the old picture and video listeners, and hides and
        // clears the video.
        holder.cleanCard(mActivity);

        // Shows a toast when the picture still holds a bitmap that has already been recycled.
        if(holder.inst_picture.getDrawable()!=null){
            if(((BitmapDrawable)holder.inst_picture.getDrawable()).getBitmap().isRecycled())
                Util.showToast(mActivity,"error isRecycled inst_picture");
        }
        if (si.isStory) {
            holder.widget_frame.setVisibility(View.VISIBLE);
            // The position goes into each view's tag so the listeners, attached once per bind,
            // read the story for whatever position the card is bound to when clicked.
            holder.mSave.setTag(i);
            holder.inst_picture.setTag(i);
            holder.mShare.setTag(i);
            holder.mDelete.setTag(i);
            holder.inst_video.setVisibility(View.GONE);
            if (si.isVideo) {
                Util.setLoadingBitmap(mActivity, holder.inst_picture);
                // The video height is four thirds of the screen width. For example, a 1080 px wide
                // screen gives 1440 px, a 3:4 portrait frame.
                holder.inst_video.getLayoutParams().height = Util.getScreenWidth(mActivity) * 4 / 3;
                holder.inst_video.setVideoURI(Uri.parse(si.videoHQ));
                setListener(holder);
                // The photoHQ image is loaded into the picture view as the video's preview; the
                // video stays hidden until playback starts.
                ImageUtil.loadImage(mActivity, holder.inst_picture, si.photoHQ, true);
            } else if (si.isAudio) {
                holder.inst_picture.setImageResource(R.drawable.audio);
                setListener(holder);
            } else {
                ImageUtil.loadImage(mActivity, holder.inst_picture, si.photoHQ, true);
                setListener(holder);
            }
        } else {
            // Non-story entries hide the whole media frame and get no tags or media listeners,
            // though the action buttons below are still wired.
            holder.widget_frame.setVisibility(View.GONE);
        }

        setActionListiner(holder);


    }

    /**
     * Installs click handlers for save, share and delete, each reading the position from a tag set
     * in onBindViewHolder. Save sends video or audio to DownloadProgress with the URL as "path"
     * plus the caption, and downloads photos through saveFile.
     */
    private void setActionListiner(final InstagramViewHolder holder){
        holder.mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Debug.e("leo","clicked");
                StoryInfo si = stories.get((Integer) holder.mSave.getTag());
                if (si.isVideo || si.isAudio) {
                    Debug.e("leo",si.isVideo+" "+si.isAudio);
                    Intent i = new Intent(mActivity, DownloadProgress.class);
                    if (si.isAudio) {
                        Debug.e("audio",si.isVideo+" "+si.isAudio);
                        i.putExtra("path", si.audioUrl);
                    }

                    // For an entry flagged both audio and video, the video URL is put last and so
                    // replaces the audio one under "path".
                    if (si.isVideo) {
                        Debug.e("video",si.isVideo+" "+si.isAudio);
                        i.putExtra("path", si.videoHQ);
                    }
                    i.putExtra("caption", si.caption);
                    mActivity.startActivity(i);
                } else {
                    // Photos are downloaded again from photoHQ by saveFile, not taken from the
                    // displayed bitmap as the share button does.
                    saveFile(false, false, si.caption, si.username, si.photoHQ);
                }
            }
        });
        holder.mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share reads the position from the save button's tag, which onBindViewHolder sets
                // to the same value as the share button's tag.
                StoryInfo si = stories.get((Integer) holder.mSave.getTag());
                if (si.isVideo) {
                    Intent i=new Intent(mActivity,DownloadProgress.class);
                    i.putExtra("path", si.videoHQ);
                    // Only the share path adds the "repost" extra, together with the username.
                    i.putExtra("repost", "yess");
                    i.putExtra("caption", si.caption);
                    i.putExtra("username", si.username);
                    mActivity.startActivity(i);
                }else{
                    // Non-video stories are shared from the bitmap currently shown in the picture
                    // view, with share set to true.
                    saveImage(true,false,holder,si.caption,si.username);
                }
            }
        });
        // Delete passes the tagged position to MainActivity.RemoveStory, so the hosting activity
        // has to be a MainActivity.
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mActivity).RemoveStory((Integer) holder.mDelete.getTag());
            }
        });

    }





    /**
     * Wires the video toggle and the picture tap for one card; onBindViewHolder calls it only for
     * story entries.
     */
    void setListener(final InstagramViewHolder holder) {

        // The handler toggles playback on each touch event it receives. A playing video is paused
        // and replaced by the picture; otherwise the video starts and the picture hides. Returning
        // false leaves the event unconsumed.
        holder.inst_video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (holder.inst_video.isPlaying()) {
                    holder.inst_video.pause();
                    holder.inst_picture.setVisibility(View.VISIBLE);
                    holder.inst_video.setVisibility(View.GONE);
                    // Marks that this pause came from a touch, so the next picture click does not
                    // restart playback.
                    mFirstTime=0;
                } else {
                    holder.inst_video.start();
                    holder.inst_picture.setVisibility(View.GONE);
                    holder.inst_video.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        holder.inst_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryInfo si = stories.get((Integer) holder.inst_picture.getTag());
                if (si.isVideo) {
                    // The video starts only when it is not playing and mFirstTime is not 0.
                    if (!holder.inst_video.isPlaying() && mFirstTime!=0) {
                        holder.inst_video.start();
                        holder.inst_picture.setVisibility(View.GONE);
                        holder.inst_video.setVisibility(View.VISIBLE);
                    }
                } else if (si.isAudio) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(si.audioUrl), "audio/*");
                    mActivity.startActivity(intent);
                } else {
                    // Photos open full screen in SingleTouchImageViewActivity with the photoHQ
                    // URL.
                    Intent i = new Intent(mActivity, SingleTouchImageViewActivity.class);
                    i.putExtra("url", si.photoHQ);
                    mActivity.startActivity(i);
                }
                // This is reset after every picture click, so only the first click after a touch
                // pause is skipped for video.
                mFirstTime=1;
            }
        });
    }

    /**
     * Returns the Bitmap behind the view's drawable, or null when there is no drawable or it holds
     * no bitmap.
     */
    private Bitmap getBitmap(ImageView iv){
        if(iv.getDrawable()!=null)
        if(((BitmapDrawable)iv.getDrawable()).getBitmap()!=null)
            return ((BitmapDrawable)iv.getDrawable()).getBitmap();
        return null;
    }

    private void saveImage(boolean share,boolean shareInstagram,InstagramViewHolder holder,String caption,String username){
        Bitmap bm=getBitmap(holder.inst_picture);

        // A null or loading bitmap means the media has not loaded yet, so the user is told to wait
        // instead of saving.
        if(bm!=null && bm!=Util.loadingBitmap){
            holder.inst_picture.buildDrawingCache();
            // The saved name stem is yyyyMMdd_HHmmss followed directly by TILoader with no
            // separator. The share flags, caption, username and a fixed 2 are passed through to
            // SampleSaver.
            new SampleSaver(mActivity, bm, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "TILoader", share,shareInstagram, caption, 2, username)
                    .execute(0);
        }else
            Util.showToast(mActivity,mActivity.getString(R.string.wait_media));
    }

    /**
     * Downloads url to a temporary file behind a modal progress dialog. On success it decides by
     * substrings of the lower-cased URL: jpg, png or jpeg are decoded to a Bitmap for SampleSaver,
     * and gif is copied into the app data folder.
     */
    private void saveFile(final boolean share, final boolean shareInstagram, final String caption, final String username, final String url){
        Debug.e("saveFile","save file called");
        final ProgressDialog dialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.downloading), true);
        dialog.show();


        AsyncHttpClient http=new AsyncHttpClient();
        http.get(url,
                new FileAsyncHttpResponseHandler(mActivity) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        // The dialog is dismissed in both callbacks before any toast, so it closes
                        // once the request finishes either way.
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        Util.showToast(mActivity, mActivity.getString(R.string.error));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {

                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        String timeStamp=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+"_TILoader";
                        // The image test runs first, so a URL containing both "gif" and "jpg"
                        // takes the image route. A URL matching none of the four strings only
                        // closes the dialog.
                        if (url.toLowerCase().contains("jpg") || url.toLowerCase().contains("png") || url.toLowerCase().contains("jpeg")) {
                            // decodeFile gives null when the downloaded file cannot be decoded as
                            // an image, which leads to the error toast.
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                            if (myBitmap != null) {
                                new SampleSaver(mActivity, myBitmap, timeStamp, share,shareInstagram, caption, 2, username)
                                        .execute(0);
                            }else{
                                Util.showToast(mActivity,mActivity.getString(R.string.error));
                            }

                        }else if (url.toLowerCase().contains("gif")) {
                            String name=timeStamp+".gif";
                            // The GIF is copied byte for byte instead of decoded, since decoding
                            // through BitmapFactory would yield a single still frame.
                            if (moveFile(file.getPath(),name, Util.getAppDataPath())) {
                                String msg=mActivity.getString(R.string.media_saved);
                                // The toast shows the full saved path: the app data path directly
                                // followed by the file name.
                                msg+=" "+Util.getAppDataPath()+name;
                                Util.showToast(mActivity, msg);
                            } else
                                Util.showToast(mActivity, mActivity.getString(R.string.error));
                        }

                    }
                });
    }

    /**
     * Copies inputPath to outputPath + inputFile in 1 KB chunks, creating the directory first.
     * Errors are logged and give false.
     */
    private boolean moveFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;
        try {

            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // surfaces as FileNotFoundException when the output is opened.
            if (!dir.exists())
            {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath);
            // The path is plain concatenation, so outputPath must end with a separator. For
            // example, "/x/" plus "a.gif" gives "/x/a.gif".
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, and only the bytes actually read are written. A
            // last partial chunk of, say, 300 bytes is therefore not padded to 1024.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Streams closed here are closed again in finally, which has no further effect on file
            // streams.
            in.close();

            // write the output file
            out.flush();
            out.close();
            // Only a copy that reaches this line returns true; the source file is not deleted.
            return true;

        }

        catch (FileNotFoundException fnfe1) {
            Debug.e("tag", fnfe1.getMessage());
        }

        catch (Exception e) {
            Debug.e("tag", e.getMessage());
        }

        finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Debug.e("tag", e.getMessage());
            }
        }
        return false;
    }

    @Override
    public InstagramViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent and attachToRoot false applies the parent's layout params
        // while leaving attachment to the RecyclerView.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_layout, viewGroup, false);

        return new InstagramViewHolder(itemView,mActivity);
    }







    /**
     * Looks up the card's views once per holder, so each bind reuses them without repeating
     * findViewById.
     */
    public static class InstagramViewHolder extends RecyclerView.ViewHolder {
        protected ImageView inst_picture;
        protected VideoView inst_video;
        protected ImageView inst_user_icon;
        LinearLayout widget_frame;
        LinearLayout mAuthorlayout;
        boolean mAuthorState=false;
        int mPositionAuthor=7;
        int mStyleAuthor=1;
        ImageButton mSave;
        ImageButton mShare;
        ImageButton mDelete;

        public InstagramViewHolder(View v,Activity activity) {
            super(v);
            inst_picture = (ImageView) v.findViewById(R.id.inst_picture);
            inst_video = (VideoView) v.findViewById(R.id.inst_video);
            inst_user_icon=(ImageView) v.findViewById(R.id.inst_user_icon);
            widget_frame=(LinearLayout)v.findViewById(R.id.widget_frame);
            mSave = (ImageButton) v.findViewById(R.id.save);
            mShare = (ImageButton) v.findViewById(R.id.share);
            mDelete = (ImageButton) v.findViewById(R.id.delete);
        }

        public void recycleView(Activity mActivity){
            inst_picture.setImageDrawable(null);
            Util.setLoadingBitmap(mActivity, inst_picture);
            inst_picture.setOnClickListener(null);
            inst_picture.setOnTouchListener(null);
            inst_picture.setVisibility(View.VISIBLE);
            inst_video.setVideoURI(Uri.EMPTY);
            inst_video.setOnTouchListener(null);
            inst_video.setVisibility(View.GONE);
        }

        /**
         * Returns the card to its empty state: a visible picture with the loading bitmap and no
         * listeners, and a hidden video pointed at Uri.EMPTY so a recycled card cannot play the
         * previous clip.
         */
        public void cleanCard(Activity mActivity){
            inst_picture.setImageDrawable(null);
            Util.setLoadingBitmap(mActivity, inst_picture);
            inst_picture.setOnClickListener(null);
            inst_picture.setOnTouchListener(null);
            inst_picture.setVisibility(View.VISIBLE);
            inst_video.setVideoURI(Uri.EMPTY);
            inst_video.setOnTouchListener(null);
            inst_video.setVisibility(View.GONE);

        }
    }
}
