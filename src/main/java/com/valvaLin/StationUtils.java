package com.valvaLin;

import android.content.Context;

/** The station the playlists belong to: the app itself, named by its label. */
public final class StationUtils {
    private StationUtils() {
    }

    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
