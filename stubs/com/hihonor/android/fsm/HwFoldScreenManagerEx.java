package com.hihonor.android.fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OEM framework SDK's fold-screen manager, which can't be had here. It answers for
 * a plain phone (not foldable, display mode 0) until the host plays a foldable one with
 * setFoldDevice, before the app's classes load; setDisplayMode plays the device folding or
 * unfolding and tells the registered listeners.
 */
public class HwFoldScreenManagerEx {
    private static final List<FoldDisplayModeListener> LISTENERS = new ArrayList<>();
    private static int displayMode = 0;
    private static boolean foldable = false;
    private static boolean inwardFold = false;
    private static boolean verticalInwardFold = false;

    /**
     * Hears the display mode after each change.
     */
    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    /**
     * The host's part: says which device this stand-in plays.
     */
    public static void setFoldDevice(boolean isFoldable, boolean isInwardFold, boolean isVerticalInwardFold) {
        foldable = isFoldable;
        inwardFold = isInwardFold;
        verticalInwardFold = isVerticalInwardFold;
    }

    public static boolean isFoldable() {
        return foldable;
    }

    public static boolean isInwardFoldDevice() {
        return inwardFold;
    }

    public static boolean isVerticalInwardFoldDevice() {
        return verticalInwardFold;
    }

    public static int getDisplayMode() {
        return displayMode;
    }

    public static void registerFoldDisplayMode(FoldDisplayModeListener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterFoldDisplayMode(FoldDisplayModeListener listener) {
        LISTENERS.remove(listener);
    }

    public static void setDisplayMode(int mode) {
        displayMode = mode;
        for (FoldDisplayModeListener listener : new ArrayList<>(LISTENERS)) {
            listener.onScreenDisplayModeChange(mode);
        }
    }
}
