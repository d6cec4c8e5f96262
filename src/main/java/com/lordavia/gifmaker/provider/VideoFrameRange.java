/*
 * Plain holder filled through setters, then sent to another component as a Parcel: writeToParcel
 * writes the values, and on the other side CREATOR calls the protected constructor to read them
 * back in the same sequence.
 */
package com.lordavia.gifmaker.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A time interval of a video in ms, with frame rate, frame size, rotation and source uri, passed
 * between components as a Parcelable.
 */
public class VideoFrameRange implements Parcelable {

    /**
     * Android finds this public static CREATOR by its name; createFromParcel and newArray only
     * forward to readFromParcel and newArrayOf.
     */
    public static final Creator<VideoFrameRange> CREATOR = new Creator<VideoFrameRange>() {
        public VideoFrameRange readFromParcel(Parcel in) {
            return new VideoFrameRange(in);
        }

        public VideoFrameRange[] newArrayOf(int size) {
            return new VideoFrameRange[size];
        }

        @Override
        public VideoFrameRange createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public VideoFrameRange[] newArray(int size) {
            return newArrayOf(size);
        }
    };

    /**
     * Start and end of the interval as int milliseconds; for example 2000 and 5000 select a span
     * of 3000 ms.
     */
    private int startTime;

    private int width;
    private int endTime;
    private int rotation = 0;
    private int frameRate;
    private int height;
    private Uri uri;

    public VideoFrameRange() {}

    /**
     * The read order must mirror writeToParcel: start, end, uri, frame rate, width, height.
     */
    protected VideoFrameRange(Parcel in) {
        startTime = in.readInt();
        endTime = in.readInt();
        // readValue with the Uri class loader pairs with writeValue in writeToParcel, which
        // records a type tag first and so can also carry a null uri.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        frameRate = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }


    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }


    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }



    @Override
    public int describeContents() {
        // 0 because nothing in the parcel is a file descriptor.
        return 0;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public Uri getUri() {
        return uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence is what the Parcel constructor reads back, so a field added here
        // needs a read at the same position there.
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeValue(uri);
        dest.writeInt(frameRate);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
