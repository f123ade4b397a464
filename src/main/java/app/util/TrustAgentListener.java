package app.util;

/**
 * Callbacks for switch toggles, state changes and credential requests.
 */
public interface TrustAgentListener {
    void onSwitchChanged(boolean isSwitchOn);

    void onStateChanged();

    void onCredentialRequested(int type);
}
