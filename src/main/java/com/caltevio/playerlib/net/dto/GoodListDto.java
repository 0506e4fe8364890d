/*
 * Parcelable group of GoodDto entries with a background image and a type string. The list is
 * written with writeTypedList after the two strings and rebuilt with readTypedList through
 * GoodDto.CREATOR.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GoodListDto implements Parcelable{

    private String bgImg;
    private String type;
    /**
     * Created at declaration, before any constructor body runs, so the list is never null and the
     * parcel constructor can fill it directly.
     */
    private ArrayList<GoodDto> goodList = new ArrayList<>();

    public GoodListDto() {
    }

    protected GoodListDto(Parcel in) {
        bgImg = in.readString();
        type = in.readString();
        in.readTypedList(goodList, GoodDto.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bgImg);
        dest.writeString(type);
        dest.writeTypedList(goodList);
    }

    public static final Creator<GoodListDto> CREATOR = new Creator<GoodListDto>() {
        @Override
        public GoodListDto createFromParcel(Parcel in) {
            return new GoodListDto(in);
        }

        @Override
        public GoodListDto[] newArray(int size) {
            return new GoodListDto[size];
        }
    };

    public String getBgImg() {
        return bgImg;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<GoodDto> getGoodList() {
        return goodList;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
