/*
 * Parcelable summary of a GIF file: its name, pixel width and height, byte size and frame count.
 * writeToParcel and the protected Parcel constructor move the five fields in one fixed sequence,
 * and CREATOR is what Android calls to rebuild an instance on the receiving side.
 */
package com.lordavia.gifmaker.provider;

import android.os.Parcel;
import android.os.Parcelable;

public class GifInfo implements Parcelable{

    private String fileName;
    private int width;
    private int height;
    private long fileSize;
    private int frameCount;

    public GifInfo() {}

    /**
     * Reads name, width, height, size and frame count in the sequence writeToParcel writes them;
     * reordering one side without the other makes every later read take the wrong value.
     */
    protected GifInfo(Parcel in) {
        fileName = in.readString();
        width = in.readInt();
        height = in.readInt();
        fileSize = in.readLong();
        frameCount = in.readInt();
    }

    public int getFrameCount() {
        return frameCount;
    }
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFileName() {
        return fileName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public int describeContents() {
        // 0 because nothing written to the parcel is a file descriptor.
        return 0;
    }

    public int getWidth() {
        return width;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(fileSize);
        dest.writeInt(frameCount);
    }

    /**
     * Parcel finds this by its name, so it must stay a public static field called CREATOR;
     * createFromParcel and newArray only forward to the two helpers above them.
     */
    public static final Parcelable.Creator<GifInfo> CREATOR = new Parcelable.Creator<GifInfo>() {
        public GifInfo readFromParcel(Parcel in) {
            return new GifInfo(in);
        }

        public GifInfo[] newArrayOf(int size) {
            return new GifInfo[size];
        }

        @Override
        public GifInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public GifInfo[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
