package com.hihonor.android.fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OEM framework SDK's fold-screen manager, which can't be had here. It answers for
 * a plain phone (not foldable, display mode 0); setDisplayMode plays the device folding or
 * unfolding and tells the registered listeners.
 */
public class HwFoldScreenManagerEx {
    private static final List<FoldDisplayModeListener> LISTENERS = new ArrayList<>();
    private static int displayMode = 0;

    /**
     * Hears the display mode after each change.
     */
    public interface FoldDisplayModeListener {
        void onScreenDisplayModeChange(int displayMode);
    }

    public static boolean isFoldable() {
        return false;
    }

    public static boolean isInwardFoldDevice() {
        return false;
    }

    public static boolean isVerticalInwardFoldDevice() {
        return false;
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
