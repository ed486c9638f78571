/*
 * Reads display settings: the adaptive grid flag from the default shared preferences, true when
 * unset, and the desired grid width resource converted to whole pixels for the current density.
 */
package com.cymevo.djdangdutkoplooffline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public final class DisplayUtils
{
    /**
     * The adaptive grid setting in the default preferences; on until it is set off.
     */
    public static final String PREF_ADAPTIVE_GRID = "adaptive_grid";

    private DisplayUtils()
    {
    }

    public static boolean isAdaptiveGridEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_GRID, true);
    }

    public static int getDesiredGridWidthInPixels(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.desired_grid_width);
    }
}
