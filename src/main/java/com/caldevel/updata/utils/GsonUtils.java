package com.caldevel.updata.utils;

import com.google.gson.Gson;

import java.lang.ref.SoftReference;

public class GsonUtils {

    /**
     * A soft reference lets the instance be reclaimed under memory pressure; it is then recreated
     * on the next call.
     */
    private static SoftReference<Gson> gson;

    public final static Gson getGson() {
        if (gson == null || gson.get() == null) {
            synchronized (GsonUtils.class) {
                if (gson == null || gson.get() == null) {
                    gson = new SoftReference<Gson>(new Gson());
                }
            }
        }
        // Reads the reference a second time; if it was collected after the check, a new one is made.
        Gson instance = gson.get();
        return instance != null ? instance : getGson();
    }
}
