/*
 * Keeps a per-process singleton that stores trusted devices and an on/off switch in per-user
 * secure settings. The user id is captured when the singleton is created, so every later read and
 * write targets that user. Adding appends an entry, removal rebuilds the string without matching
 * entries, and getTrustAgentMap parses the string into hash-to-name pairs.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.provider.SettingsEx;

import java.util.HashMap;
import java.util.Map;

/**
 * Agents are stored per user as one secure-setting string of entries "<sha256 of device
 * address>---<device name>###".
 */
public class TrustAgentManager {
    private static final String SETTING_TRUST_AGENT_LIST = "trust_agent_list";
    private static final String SETTING_TRUST_AGENT_SWITCH = "trust_agent_switch";
    private static final String ENTRY_SEPARATOR = "###";
    private static final String NAME_SEPARATOR = "---";
    private static final boolean googleSmartLockSupported =
        SystemPropertiesEx.getBoolean("ro.config.use_google_smartlock", false);
    private static TrustAgentManager instance = null;
    private Context context = null;
    /**
     * This is fixed at construction and is not refreshed when the current user changes later.
     */
    private int userId;

    private TrustAgentManager(Context appContext) {
        this.context = appContext;
        this.userId = ActivityManagerEx.getCurrentUser();
    }

    /**
     * Synchronized lazy creation. Only the first caller's context is kept, and later arguments are
     * ignored.
     */
    public static synchronized TrustAgentManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new TrustAgentManager(appContext);
        }
        return instance;
    }

    public static boolean isGoogleSmartLockSupported() {
        return googleSmartLockSupported;
    }

    public void addTrustAgent(String address, String deviceName) {
        String oldContent = SettingsEx.Secure.getStringForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_LIST, this.userId);
        if (TextUtils.isEmpty(oldContent)) {
            oldContent = "";
        }
        // This appends without checking for an existing entry, so adding twice stores a duplicate.
        // A device name containing "###" or "---" breaks later parsing.
        SettingsEx.Secure.putStringForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_LIST,
            oldContent + HashCalculator.sha256Hex(address) + NAME_SEPARATOR + deviceName + ENTRY_SEPARATOR,
            this.userId);
    }

    public boolean isTrustAgentAdded(String address) {
        String agentStr = SettingsEx.Secure.getStringForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_LIST, this.userId);
        if (TextUtils.isEmpty(agentStr)) {
            return false;
        }
        // This is a substring match over the whole stored string. The raw address is checked
        // first, then its hash.
        if (agentStr.contains(address)) {
            return true;
        }
        return agentStr.contains(HashCalculator.sha256Hex(address));
    }

    /**
     * An unset switch reads as the default 0, so it counts as off.
     */
    public boolean isTrustAgentSwitchOn() {
        return SettingsEx.Secure.getIntForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_SWITCH, 0, this.userId) == 1;
    }

    /**
     * Each entry must contain "---", as addTrustAgent writes it. String.split drops the trailing
     * empty piece, so "h1---A###h2---B###" yields two entries and the map {h1=A, h2=B}. A repeated
     * hash keeps the later name.
     */
    public Map<String, String> getTrustAgentMap() {
        Map<String, String> agentMap = new HashMap<>();
        String agentStr = SettingsEx.Secure.getStringForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_LIST, this.userId);
        if (!TextUtils.isEmpty(agentStr)) {
            String[] agentArray = agentStr.split("\\#\\#\\#");
            for (int i = 0; i < agentArray.length; i++) {
                // Hyphens have no regex meaning outside a character class, so this splits on the
                // literal separator.
                String[] splitStr = agentArray[i].split(NAME_SEPARATOR);
                agentMap.put(splitStr[0], splitStr[1]);
            }
        }
        return agentMap;
    }

    public void setTrustAgentSwitch(boolean switchEnabled) {
        SettingsEx.Secure.putIntForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_SWITCH, switchEnabled ? 1 : 0, this.userId);
    }

    public void removeTrustAgent(String address) {
        String agentStr = SettingsEx.Secure.getStringForUser(this.context.getContentResolver(),
            SETTING_TRUST_AGENT_LIST, this.userId);
        if (!TextUtils.isEmpty(agentStr)) {
            // If the raw address appears anywhere in the string, it becomes the match key.
            // Otherwise the key is its hash, which is the form addTrustAgent stores.
            String matchKey = agentStr.contains(address) ? address : HashCalculator.sha256Hex(address);
            String[] agentArray = agentStr.split("\\#\\#\\#");
            String agent = "";
            for (int i = 0; i < agentArray.length; i++) {
                // Every entry containing the key is dropped, so duplicates are all removed. Kept
                // entries are rejoined with a trailing "###". If nothing is kept, an empty string
                // is stored.
                if (!agentArray[i].contains(matchKey)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(agent);
                    builder.append(agentArray[i]);
                    builder.append(ENTRY_SEPARATOR);
                    agent = builder.toString();
                }
            }
            SettingsEx.Secure.putStringForUser(this.context.getContentResolver(),
                SETTING_TRUST_AGENT_LIST, agent, this.userId);
        }
    }
}
