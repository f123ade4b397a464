package app.util;

/**
 * Callbacks for switch toggles, state changes and user changes.
 */
public interface TrustAgentListener {
    void onSwitchChanged(boolean isSwitchOn);

    void onStateChanged();

    void onUserChanged(int i);
}
