/*
 * Sends geocoding result messages to the GPSCheckActivity held as context. A reverse geocoding
 * success starts the second geocoding stage, and a second-stage success moves to the next view.
 * Either failure shows the no-location view. Codes with no case are ignored.
 */
package com.caltevio.eslulju.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltevio.eslulju.GPSCheckActivity;

public class GpsHandler extends Handler {
    /**
     * The context must be a GPSCheckActivity, because every case casts it to that class.
     */
    private Context mContext;

    public GpsHandler(Context context) {
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case GpsHandlerCode.REVERSE_GEOCODING_SUCCESS:   // Reverse Geocoding 성공
                ((GPSCheckActivity)mContext).getCalteVioGeoCoding();
                break;
            case GpsHandlerCode.REVERSE_GEOCODING_FAIL:      // Reverse Geocoding 실패
                ((GPSCheckActivity)mContext).noLocationView();
                Log.d("aaa", "REVERSE_GEOCODING_FAIL");
                break;
            case GpsHandlerCode.CALTEVIO_GEOCODING_SUCCESS:    // CALTEVIO_GEOCODING 성공
                ((GPSCheckActivity)mContext).nextView();
                break;
            case GpsHandlerCode.CALTEVIO_GEOCODING_FAIL:    // CALTEVIO_GEOCODING 실패
                Log.d("aaa", "CALTEVIO_GEOCODING_FAIL");
                ((GPSCheckActivity)mContext).noLocationView();
                break;
        }
    }
}
