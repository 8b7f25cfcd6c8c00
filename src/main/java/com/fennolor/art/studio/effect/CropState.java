/*
 * A Parcelable holder for the effect choices, copied between editor states. writeToParcel and the
 * Parcel constructor must keep the three ints in the same order. reset and differsFrom both leave
 * out type, so two states that differ only in type compare as equal.
 */
package com.fennolor.art.studio.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The effect settings of the photo: the chosen texture and overlay, 0 meaning none.
 */
public class CropState implements Parcelable {
    public int type;
    public int textureIndex;
    public int overlayIndex;

    public CropState() {
    }

    public CropState(CropState other) {
        set(other);
    }

    /**
     * Reads in the order writeToParcel writes: type, textureIndex, overlayIndex.
     */
    protected CropState(Parcel in) {
        type = in.readInt();
        textureIndex = in.readInt();
        overlayIndex = in.readInt();
    }

    /**
     * type is kept, only the choices are cleared.
     */
    public void reset() {
        textureIndex = 0;
        overlayIndex = 0;
    }

    public void set(CropState other) {
        type = other.type;
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
    }

    public boolean differsFrom(CropState other) {
        // A null state counts as different, so a first comparison always reports a change.
        return other == null || textureIndex != other.textureIndex || overlayIndex != other.overlayIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(textureIndex);
        dest.writeInt(overlayIndex);
    }

    public static final Creator<CropState> CREATOR = new Creator<CropState>() {
        @Override
        public CropState createFromParcel(Parcel in) {
            return new CropState(in);
        }

        @Override
        public CropState[] newArray(int size) {
            return new CropState[size];
        }
    };
}
