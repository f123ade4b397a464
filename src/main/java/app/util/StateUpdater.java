/*
 * Reads lock-screen state and turns a fixed trust agent component on or off. isPasswordQualitySet
 * asks device policy for the required password quality, and isKeyguardSecure asks the keyguard
 * service whether it is secure. updateTrustAgent first writes the state flags to settings through
 * updateTrustAgentDb, then adds or removes the component in the enabled trust agent list. It
 * writes that list back only when it changed.
 */
package app.util;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.android.internal.widget.LockPatternUtils;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.provider.SettingsEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StateUpdater {
    private static final String TAG = "StateUpdater";
    /**
     * Evaluated once at class load. Both properties must equal their exact strings, and an unset
     * property reads as "0", so missing either one makes this false for the process lifetime.
     */
    private static final boolean mscConfigOk =
        SystemPropertiesEx.get("msc.config.opta", "0").equals("07") && SystemPropertiesEx.get(
            "msc.config.optb", "0").equals("840");

    /**
     * The context argument is not used; the id always comes from the activity manager helper.
     */
    public static int getCurrentUserId(Context context) {
        return ActivityManagerEx.getCurrentUser();
    }

    public static boolean isPasswordQualitySet(Context context) {
        if (context == null) {
            TrustAgentLog.warn(TAG, "context is null");
            return false;
        }
        Object service = context.getSystemService("device_policy");
        DevicePolicyManager dpm = null;
        if (service instanceof DevicePolicyManager) {
            dpm = (DevicePolicyManager) service;
        }
        if (dpm == null) {
            TrustAgentLog.warn(TAG, "DevicePolicyManager is null");
            return false;
        }
        int quality = dpm.getPasswordQuality(null);
        // The null admin gives the aggregate over all admins, so any required quality at or above
        // PASSWORD_QUALITY_SOMETHING counts as set.
        if (quality >= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            TrustAgentLog.warn(TAG, "user has set the password quality, value is" + quality);
            return true;
        }
        return false;
    }

    public static boolean isMscConfigOk() {
        return mscConfigOk;
    }

    public static boolean isKeyguardSecure(Context context) {
        if (context == null) {
            return false;
        }
        Object service = context.getSystemService("keyguard");
        KeyguardManager keyguardManager = null;
        if (service instanceof KeyguardManager) {
            keyguardManager = (KeyguardManager) service;
        }
        if (keyguardManager == null) {
            return false;
        }
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Returns true only when the list was changed. Enabling an absent component appends it.
     * Disabling a present one removes the first equal entry. Enabling a present one or disabling
     * an absent one returns false. Null entries are logged and skipped. The list must accept add
     * and remove.
     */
    private static boolean updateComponentList(List<ComponentName> list, ComponentName componentName,
        boolean isEnabled) {
        ComponentName item = null;
        Iterator<ComponentName> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ComponentName candidate = it.next();
            if (candidate == null) {
                TrustAgentLog.info(TAG, "componentName is null");
            } else if (candidate.equals(componentName)) {
                item = candidate;
                break;
            }
        }
        if (isEnabled && item == null) {
            list.add(componentName);
            return true;
        } else if (isEnabled || item == null) {
            return false;
        } else {
            list.remove(item);
            return true;
        }
    }

    /**
     * Settings are written for the userId argument, but the trust agent list below is read and
     * written for the current user from getCurrentUserId.
     */
    public static void updateTrustAgent(Context context, boolean isEnable, int userId) {
        updateTrustAgentDb(context, isEnable, userId);
        final LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
        int currentUserId = getCurrentUserId(context);
        final List<ComponentName> enabledAgents = lockPatternUtils.getEnabledTrustAgents(currentUserId);
        // A null list becomes a new empty one, so enabling always adds the component and triggers
        // the write-back.
        List<ComponentName> agents = enabledAgents == null ? new ArrayList<>(1) : enabledAgents;
        if (updateComponentList(agents, new ComponentName("com.hihonor.systemserver",
            "com.hihonor.systemserver.trustagent.HnTrustAgent"), isEnable)) {
            lockPatternUtils.setEnabledTrustAgents(agents, currentUserId);
            TrustAgentLog.debug("StateUpdater", "Update TrustAgent : reset support components.");
        }
    }

    public static void updateTrustAgentDb(Context context, boolean isEnabled, int userId) {
        if (context == null) {
            TrustAgentLog.warn(TAG, "updateTrustAgentDb context is null");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("set HnTrustAgent : ");
        builder.append(isEnabled ? "enabled" : "disabled");
        builder.append("; for USER-");
        builder.append(userId);
        TrustAgentLog.warn("StateUpdater", builder.toString());
        ContentResolver contentResolver = context.getContentResolver();
        SettingsEx.Secure.putIntForUser(contentResolver, "trust_agent_state", isEnabled ? 1 : 0,
            userId);
        // This global setting is not per user, so the most recent call for any user sets its
        // value.
        Settings.Global.putInt(contentResolver, "disable_pwdonly_by_trustagent", isEnabled ? 1 : 0);
    }
}
