package com.qt.onguard.hw_keys;

public final class R {
    private R() {}
}
