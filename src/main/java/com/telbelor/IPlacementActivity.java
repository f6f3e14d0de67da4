package com.telbelor;

/**
 * An activity that shows placement content; it is told when the content is loaded and closed.
 */
public interface IPlacementActivity {
    void onPlacementContentLoaded();

    /**
     * PlacementController in this build calls neither method.
     */
    void onPlacementContentClosed();
}
