package com.lordavia.gifmaker.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A frame interval of a video, with step size, quality and source uri, passed between components
 * as a Parcelable.
 */
public class VideoFrameRange implements Parcelable {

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

    private int startFrame;

    private int currentFrame;
    private int endFrame;
    private int offset = 0;
    private int stepSize;
    private int quality;
    private Uri uri;

    public VideoFrameRange() {}

    /**
     * The read order must mirror writeToParcel: start, end, uri, step size, current frame,
     * quality.
     */
    protected VideoFrameRange(Parcel in) {
        startFrame = in.readInt();
        endFrame = in.readInt();
        // readValue needs a class loader that can resolve Uri. The value may be null because
        // writeValue accepts null.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        stepSize = in.readInt();
        currentFrame = in.readInt();
        quality = in.readInt();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }


    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }


    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public Uri getUri() {
        return uri;
    }

    public void setCurrentFrame(int currentFrame) {
        this.currentFrame = currentFrame;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(startFrame);
        dest.writeInt(endFrame);
        dest.writeValue(uri);
        dest.writeInt(stepSize);
        dest.writeInt(currentFrame);
        dest.writeInt(quality);
    }
}
