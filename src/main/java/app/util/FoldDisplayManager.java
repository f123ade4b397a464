package app.util;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the fold screen's display mode and hands each change on to the screens' listeners.
 */
public class FoldDisplayManager {
    private static final String TAG = "FoldDisplayManager";
    public static final boolean foldSupported = HwFoldScreenManagerEx.isFoldable();
    private static FoldDisplayManager instance = null;
    private final List<FoldListener> listeners = new ArrayList<>();

    /**
     * Hears the new display mode (1 is the unfolded full screen).
     */
    public interface FoldListener {
        void onDisplayModeChanged(int mode);
    }

    private FoldDisplayManager() {
        HwFoldScreenManagerEx.registerFoldDisplayMode(this::dispatch);
    }

    public static synchronized FoldDisplayManager getInstance() {
        if (instance == null) {
            instance = new FoldDisplayManager();
        }
        return instance;
    }

    public int getDisplayMode() {
        return HwFoldScreenManagerEx.getDisplayMode();
    }

    public synchronized void addListener(FoldListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(FoldListener listener) {
        listeners.remove(listener);
    }

    private void dispatch(int mode) {
        TrustAgentLog.info(TAG, "display mode " + mode);
        List<FoldListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (FoldListener listener : current) {
            listener.onDisplayModeChanged(mode);
        }
    }
}
