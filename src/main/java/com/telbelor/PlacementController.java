package com.telbelor;

/**
 * Placement content (promotional screens) of this version. This build has no placement service,
 * so no content is ever opened and the activity's callbacks are not called.
 */
public class PlacementController {
    /**
     * Nothing in this class ever sets this to true.
     */
    public static boolean isPlacementContentOpened = false;

    // The activity and name would receive placement callbacks; with no content here, none come.
    public PlacementController(IPlacementActivity activity, String name) {
    }
}
