package com.caltevio.roseeng;

public final class R {
    private R() {}
}
