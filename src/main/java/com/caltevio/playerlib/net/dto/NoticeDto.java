/*
 * Parcelable holder for one notice with the string fields identify, title, msg, link, regDate and
 * imgFile. The parcel constructor must read them in the same order writeToParcel writes them,
 * because a Parcel carries no field names. The no-arg constructor leaves every field null.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeDto implements Parcelable{

    private String identify;
    private String title;
    private String msg;
    private String link;
    private String regDate;
    private String imgFile;

    public NoticeDto() {
    }

    protected NoticeDto(Parcel in) {
        identify = in.readString();
        title = in.readString();
        msg = in.readString();
        link = in.readString();
        regDate = in.readString();
        imgFile = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identify);
        dest.writeString(title);
        dest.writeString(msg);
        dest.writeString(link);
        dest.writeString(regDate);
        dest.writeString(imgFile);
    }

    /**
     * Used by Parcel and by readTypedList in NoticeListDto to build each NoticeDto.
     */
    public static final Creator<NoticeDto> CREATOR = new Creator<NoticeDto>() {
        @Override
        public NoticeDto createFromParcel(Parcel in) {
            return new NoticeDto(in);
        }

        @Override
        public NoticeDto[] newArray(int size) {
            return new NoticeDto[size];
        }
    };

    public String getIdentify() {
        return identify;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getLink() {
        return link;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getImgFile() {
        return imgFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
