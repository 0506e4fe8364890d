/*
 * Parcelable holder for one advert's string fields, so it can travel in a Parcel between Android
 * components. The parcel constructor reads fields in exactly the order writeToParcel writes them.
 * A new field has to be added at the same position in both, or every later value shifts into the
 * wrong field.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class AdvertDto implements Parcelable{

    private String startDate;
    private String endDate;
    private String insDate;
    private String imgUrl;
    private String linkUrl;
    private String adType;
    private String appId;

    /**
     * Leaves every field null; the class has no setters, so the parcel constructor is the only
     * shown way to fill it.
     */
    public AdvertDto() {
    }

    protected AdvertDto(Parcel in) {
        startDate = in.readString();
        endDate = in.readString();
        insDate = in.readString();
        imgUrl = in.readString();
        linkUrl = in.readString();
        adType = in.readString();
        appId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(insDate);
        dest.writeString(imgUrl);
        dest.writeString(linkUrl);
        dest.writeString(adType);
        dest.writeString(appId);
    }

    /**
     * Parcel finds this static field by the name CREATOR when it rebuilds the object, so it must
     * keep that name.
     */
    public static final Creator<AdvertDto> CREATOR = new Creator<AdvertDto>() {
        @Override
        public AdvertDto createFromParcel(Parcel in) {
            return new AdvertDto(in);
        }

        @Override
        public AdvertDto[] newArray(int size) {
            return new AdvertDto[size];
        }
    };

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getInsDate() {
        return insDate;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getAdType() {
        return adType;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
