package com.valmeza.core.data;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    /** The shared Gson; null fields are left out of what it writes. */
    public static Gson getAllJson() {
        return GSON;
    }
}
