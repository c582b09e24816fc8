package com.privonia.domain;

public final class R {
    private R() {}
}
