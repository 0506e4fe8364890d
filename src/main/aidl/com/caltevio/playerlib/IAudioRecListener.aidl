package com.caltevio.playerlib;

// Callbacks from AudioRecService to the player screen.
interface IAudioRecListener {
    void onCreateRose(int code);
    void onFail(int code);
    void onGetMicVolume(int code);
    void onSetMicVolume(int code);
    void onMicAmp(double amp);
    void onProgressEOS(double val);
    void onShowProgressEOS();
    void onResult(int version, String json);
}
