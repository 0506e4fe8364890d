/*
 * Parcelable result of the app-info call: an app and a player update flag, a URL for each and a
 * player version. The only constructor takes a Parcel, so instances are built through CREATOR.
 * Fields are read in the same order writeToParcel writes them.
 */
package com.caltevio.playerlib.net.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfoDto implements Parcelable {

    private boolean isAppUpdate = false;
    private boolean isPlayerUpdate = false;
    private String urlApp;
    private String urlPlayer;
    /**
     * Held as an int here, while the request sends the player version as a String.
     */
    private int playerVer;

    protected AppInfoDto(Parcel in) {
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        isAppUpdate = in.readByte() != 0;
        isPlayerUpdate = in.readByte() != 0;
        urlApp = in.readString();
        urlPlayer = in.readString();
        playerVer = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isAppUpdate ? 1 : 0));
        dest.writeByte((byte) (isPlayerUpdate ? 1 : 0));
        dest.writeString(urlApp);
        dest.writeString(urlPlayer);
        dest.writeInt(playerVer);
    }

    public static final Creator<AppInfoDto> CREATOR = new Creator<AppInfoDto>() {
        @Override
        public AppInfoDto createFromParcel(Parcel in) {
            return new AppInfoDto(in);
        }

        @Override
        public AppInfoDto[] newArray(int size) {
            return new AppInfoDto[size];
        }
    };

    public boolean isAppUpdate() {
        return isAppUpdate;
    }

    public boolean isPlayerUpdate() {
        return isPlayerUpdate;
    }

    public String getUrlApp() {
        return urlApp;
    }

    public String getUrlPlayer() {
        return urlPlayer;
    }

    public int getPlayerVer() {
        return playerVer;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
