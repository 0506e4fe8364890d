/*
 * Parcelable wrapper for a list of AdvertDto, written with writeTypedList and rebuilt with
 * readTypedList, which uses AdvertDto.CREATOR to create each element.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AdvertDtos implements Parcelable{

    /**
     * Null after the no-arg constructor; an instance built from a parcel always has a list, since
     * the parcel constructor creates one first.
     */
    private ArrayList<AdvertDto> listAdInfo;

    public AdvertDtos() {
    }


    protected AdvertDtos(Parcel in) {
        listAdInfo = new ArrayList<>();
        // readTypedList fills an existing list, which is why the list is created on the line
        // above.
        in.readTypedList(listAdInfo, AdvertDto.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(listAdInfo);
    }

    public static final Creator<AdvertDtos> CREATOR = new Creator<AdvertDtos>() {
        @Override
        public AdvertDtos createFromParcel(Parcel in) {
            return new AdvertDtos(in);
        }

        @Override
        public AdvertDtos[] newArray(int size) {
            return new AdvertDtos[size];
        }
    };

    public ArrayList<AdvertDto> getListAdInfo() {
        return listAdInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
