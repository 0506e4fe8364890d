/*
 * Message codes for GpsHandler: the 100s are reverse geocoding results and the 200s are the second
 * stage.
 */
package com.caltevio.eslulju.handler;

public class GpsHandlerCode {
    public static final int REVERSE_GEOCODING_SUCCESS   = 100;
    public static final int REVERSE_GEOCODING_FAIL      = 101;
    public static final int CALTEVIO_GEOCODING_SUCCESS    = 200;
    public static final int CALTEVIO_GEOCODING_FAIL       = 201;
}
