package com.caltevio.playerlib;

import com.caltevio.playerlib.IAudioRecListener;

// Recording and engine calls of the player screen, served by AudioRecService.
interface IAudioRecService {
    void setOnListener(IAudioRecListener listener);
    boolean onCreateRose();
    void onStartChunk(String param);
    void onStopChunk(String param);
    void onStartParagraph(String param);
    void onStopParagraph(String param);
    void onStartRecord(String param);
    void onStopRecord(String param);
    void onSetMicVolume(String param);
    void onGetMicVolume(String param);
}
