/*
 * Parcelable holder for one good's name, URL, image and text, all strings. The parcel constructor
 * reads them in the order writeToParcel writes them, so both must change together; the no-arg
 * constructor leaves all four null and there are no setters.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class GoodDto implements Parcelable{

    private String goodNm;
    private String goodUrl;
    private String goodImg;
    private String goodText;

    public GoodDto() {
    }

    protected GoodDto(Parcel in) {
        goodNm = in.readString();
        goodUrl = in.readString();
        goodImg = in.readString();
        goodText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodNm);
        dest.writeString(goodUrl);
        dest.writeString(goodImg);
        dest.writeString(goodText);
    }

    /**
     * Parcel needs this static field named CREATOR to rebuild a GoodDto, including inside the
     * typed list in GoodListDto.
     */
    public static final Creator<GoodDto> CREATOR = new Creator<GoodDto>() {
        @Override
        public GoodDto createFromParcel(Parcel in) {
            return new GoodDto(in);
        }

        @Override
        public GoodDto[] newArray(int size) {
            return new GoodDto[size];
        }
    };

    public String getGoodNm() {
        return goodNm;
    }

    public String getGoodUrl() {
        return goodUrl;
    }

    public String getGoodImg() {
        return goodImg;
    }

    public String getGoodText() {
        return goodText;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
