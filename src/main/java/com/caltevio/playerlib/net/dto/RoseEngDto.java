/*
 * Parcelable holder for a text, three second counts, five ...Fn strings and a volume. setResultFn
 * is the only setter, so resultFn is the one field that can change after construction, and the
 * next writeToParcel carries the changed value.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class RoseEngDto implements Parcelable{

    private String text;
    /**
     * Declared in the order pauseSec, progressSec, endSec, but the parcel order is pauseSec,
     * endSec, progressSec; follow writeToParcel, not the declarations, when adding fields.
     */
    private int pauseSec;
    private int progressSec;
    private int endSec;
    private String succFn;
    private String refreshFn;
    private String progressFn;
    private String resultFn;
    private String progressShowFn;
    private int vol;

    public RoseEngDto() {
    }

    protected RoseEngDto(Parcel in) {
        text = in.readString();
        pauseSec = in.readInt();
        // endSec is read before progressSec to match writeToParcel; swapping only one side would
        // put each value into the other field.
        endSec = in.readInt();
        progressSec = in.readInt();
        succFn = in.readString();
        refreshFn = in.readString();
        progressFn = in.readString();
        resultFn = in.readString();
        progressShowFn = in.readString();
        vol = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(pauseSec);
        dest.writeInt(endSec);
        dest.writeInt(progressSec);
        dest.writeString(succFn);
        dest.writeString(refreshFn);
        dest.writeString(progressFn);
        dest.writeString(resultFn);
        dest.writeString(progressShowFn);
        dest.writeInt(vol);
    }

    public static final Creator<RoseEngDto> CREATOR = new Creator<RoseEngDto>() {
        @Override
        public RoseEngDto createFromParcel(Parcel in) {
            return new RoseEngDto(in);
        }

        @Override
        public RoseEngDto[] newArray(int size) {
            return new RoseEngDto[size];
        }
    };

    public String getText() {
        return text;
    }

    public int getPauseSec() {
        return pauseSec;
    }

    public int getEndSec() {
        return endSec;
    }

    public String getSuccFn() {
        return succFn;
    }

    public String getRefreshFn() {
        return refreshFn;
    }

    public int getVol() {
        return vol;
    }

    public int getProgressSec() {
        return progressSec;
    }

    public String getProgressFn() {
        return progressFn;
    }

    public String getResultFn() {
        return resultFn;
    }

    /**
     * No check is made, so null is stored and later written to the parcel as null.
     */
    public void setResultFn(String resultFn) {
        this.resultFn = resultFn;
    }

    public String getProgressShowFn() {
        return progressShowFn;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
