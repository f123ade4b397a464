/*
 * Checks the trusted-device store and the enabled trust-agent list kept in lock settings. The
 * first test adds two devices by address and reads them back keyed by the SHA-256 hex of each
 * address. It then finds and removes entries by either key or address. The second test seeds lock
 * settings with another agent, then calls StateUpdater.updateTrustAgent to add and remove the
 * app's own agent for user 0.
 */
package com.hihonor.trustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.android.internal.widget.LockPatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.HashCalculator;
import app.util.StateUpdater;
import app.util.TrustAgentManager;

/**
 * The stored trusted-device list and the enabled trust-agent list that the switch and the lists
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void trustedDevicesAreStoredHashedAndFoundAndRemovedByKeyOrAddress() {
        TrustAgentManager store = TrustJobsTest.store();
        store.addTrustAgent(TrustJobsTest.WATCH, "Watch");
        store.addTrustAgent(TrustJobsTest.BAND, "Band");
        String watchKey = HashCalculator.sha256Hex(TrustJobsTest.WATCH);

        assertEquals(Map.of(watchKey, "Watch", HashCalculator.sha256Hex(TrustJobsTest.BAND), "Band"),
            store.getTrustAgentMap());
        // Lookup accepts either the raw address or its hashed key.
        assertTrue(store.isTrustAgentAdded(TrustJobsTest.WATCH));
        assertTrue(store.isTrustAgentAdded(watchKey));
        // An address that was never added is not found.
        assertFalse(store.isTrustAgentAdded("AA:BB:CC:DD:EE:09"));

        store.removeTrustAgent(watchKey);
        assertEquals(Map.of(HashCalculator.sha256Hex(TrustJobsTest.BAND), "Band"), store.getTrustAgentMap());
        assertFalse(store.isTrustAgentAdded(TrustJobsTest.WATCH));
        // Removal also accepts the raw address and still finds the entry stored under its hash.
        store.removeTrustAgent(TrustJobsTest.BAND);
        assertTrue(store.getTrustAgentMap().isEmpty());
    }

    @Test
    public void theAgentIsAddedOnceAndRemovedAloneFromTheEnabledAgents() {
        LockPatternUtils lockSettings = new LockPatternUtils(RuntimeEnvironment.getApplication());
        ComponentName other = new ComponentName("com.example", "com.example.Agent");
        // Another agent is enabled first, so the test can check that it keeps its place and
        // survives removal.
        lockSettings.setEnabledTrustAgents(new ArrayList<>(List.of(other)), 0);

        StateUpdater.updateTrustAgent(RuntimeEnvironment.getApplication(), true, 0);
        // Enabling twice adds the app's agent only once, after the existing one.
        StateUpdater.updateTrustAgent(RuntimeEnvironment.getApplication(), true, 0);
        assertEquals(List.of(other, TrustJobsTest.AGENT), lockSettings.getEnabledTrustAgents(0));

        // Disabling removes only the app's agent and leaves the other one enabled.
        StateUpdater.updateTrustAgent(RuntimeEnvironment.getApplication(), false, 0);
        assertEquals(List.of(other), lockSettings.getEnabledTrustAgents(0));
    }
}
