/*
 * Carries a post's fields through a Parcel. writeToParcel writes six strings and three flags, and
 * CREATOR calls the Parcel constructor to read them back in the same order.
 */
package com.weldelix.tumbdown.Util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fetched post: its author, caption and media links. Travels between activities as the
 * "StoryInfo" extra.
 */
public class StoryInfo implements Parcelable {

    public String username;
    public String caption;
    public String photoHQ;
    public String videoHQ;
    public String audioUrl;
    public String userPhoto;
    public boolean isVideo;
    public boolean isAudio;
    public boolean isStory;

    public StoryInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two reads would put one
     * field's value into another with no error.
     */
    protected StoryInfo(Parcel in) {
        username = in.readString();
        caption = in.readString();
        photoHQ = in.readString();
        videoHQ = in.readString();
        audioUrl = in.readString();
        userPhoto = in.readString();
        // Each flag arrives as one byte, 1 for true and 0 for false.
        isVideo = in.readByte() != 0;
        isAudio = in.readByte() != 0;
        isStory = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(caption);
        dest.writeString(photoHQ);
        dest.writeString(videoHQ);
        dest.writeString(audioUrl);
        dest.writeString(userPhoto);
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeByte((byte) (isAudio ? 1 : 0));
        dest.writeByte((byte) (isStory ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this static CREATOR to rebuild the object; newArray makes arrays of
     * the requested size.
     */
    public static final Creator<StoryInfo> CREATOR = new Creator<StoryInfo>() {
        @Override
        public StoryInfo createFromParcel(Parcel in) {
            return new StoryInfo(in);
        }

        @Override
        public StoryInfo[] newArray(int size) {
            return new StoryInfo[size];
        }
    };

    public void dumpStory() {
        // Logs every field on one debug line; null fields print as null.
        Debug.d("StoryInfo", "username=" + username + " caption=" + caption + " photoHQ=" + photoHQ
                + " videoHQ=" + videoHQ + " audioUrl=" + audioUrl + " userPhoto=" + userPhoto
                + " isVideo=" + isVideo + " isAudio=" + isAudio + " isStory=" + isStory);
    }
}
