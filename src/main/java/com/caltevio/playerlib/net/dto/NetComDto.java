package com.caltevio.playerlib.net.dto;

/**
 * The common part of every server answer, read by Gson: the server's result code ("0" is success)
 * and its message.
 */
public class NetComDto {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
