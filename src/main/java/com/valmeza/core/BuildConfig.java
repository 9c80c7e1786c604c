package com.valmeza.core;

public final class BuildConfig {
}
