/*
 * Parcelable list of NoticeDto entries plus a total count. totalCnt is written and read on its own
 * and is not derived from the list, so it can differ from pushList.size(). The list follows the
 * count in the parcel as a typed list.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NoticeListDto implements Parcelable{

    private int totalCnt;
    private ArrayList<NoticeDto> pushList;

    public NoticeListDto() {
    }

    protected NoticeListDto(Parcel in) {
        totalCnt = in.readInt();
        // Created before readTypedList, which fills an existing list; after the no-arg constructor
        // pushList stays null.
        pushList = new ArrayList<>();
        in.readTypedList(pushList, NoticeDto.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalCnt);
        dest.writeTypedList(pushList);
    }

    public static final Creator<NoticeListDto> CREATOR = new Creator<NoticeListDto>() {
        @Override
        public NoticeListDto createFromParcel(Parcel in) {
            return new NoticeListDto(in);
        }

        @Override
        public NoticeListDto[] newArray(int size) {
            return new NoticeListDto[size];
        }
    };


    public int getTotalCnt() {
        return totalCnt;
    }

    public ArrayList<NoticeDto> getPushList() {
        return pushList;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
