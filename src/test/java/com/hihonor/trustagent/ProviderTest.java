/*
 * Calls the trust-state provider through the app's ContentResolver. callerIs sets the calling
 * uid's package list, which decides whether a caller is let through. hasTrustedDevice queries the
 * trustagent path with the has_trustagent_device selection and expects a single-row cursor whose
 * first column is 1 when a trusted device is stored. The get_trust_list and get_switch_state calls
 * return Bundles; a refused caller gets a Bundle that holds only RESULT = -1.
 */
package com.hihonor.trustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.HashCalculator;

/**
 * The trust-state provider as the system calls it through a ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private static final Uri PROVIDER = Uri.parse("content://com.hihonor.trustagent.utils");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Sets the packages the package manager reports for this process's uid, and the provider sees
     * that uid as its caller. With no arguments the uid has no package.
     */
    private void callerIs(String... packages) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Process.myUid(), packages);
    }

    private boolean hasTrustedDevice() {
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(PROVIDER, "trustagent"), null,
            "has_trustagent_device", null, null)) {
            assertFalse(cursor.isClosed());
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getInt(0) == 1;
        }
    }

    @Test
    public void systemServerReadsTheTrustedDevicesAndTheSwitch() {
        // The system-server package is listed second, so the check must look through every package
        // of the uid, not just the first.
        callerIs("com.example.other", "com.hihonor.systemserver");
        // The query is made twice with nothing stored, so a repeated query on the same empty store
        // must also report no device.
        assertFalse(hasTrustedDevice());
        assertFalse(hasTrustedDevice());
        TrustJobsTest.store().addTrustAgent(TrustJobsTest.WATCH, "Watch");
        TrustJobsTest.store().setTrustAgentSwitch(true);

        Bundle list = resolver.call(PROVIDER, "get_trust_list", null, null);
        // The trust list is keyed by the SHA-256 hex of the address, with the device name as its
        // value, and holds no other entries.
        assertEquals("Watch", list.getString(HashCalculator.sha256Hex(TrustJobsTest.WATCH)));
        assertEquals(1, list.size());
        assertTrue(resolver.call(PROVIDER, "get_switch_state", null, null).getBoolean("switch"));
        assertTrue(hasTrustedDevice());
        // Removing the device by its hashed key must show up in the very next query.
        TrustJobsTest.store().removeTrustAgent(HashCalculator.sha256Hex(TrustJobsTest.WATCH));
        assertFalse(hasTrustedDevice());
    }

    @Test
    public void otherCallersAreRefused() {
        TrustJobsTest.store().addTrustAgent(TrustJobsTest.WATCH, "Watch");
        callerIs("com.example.other");
        Bundle refused = resolver.call(PROVIDER, "get_trust_list", null, null);
        assertEquals(-1, refused.getInt("RESULT"));
        assertEquals(1, refused.size());

        // An empty package list is refused too, and so is the switch-state call.
        callerIs();
        assertEquals(-1, resolver.call(PROVIDER, "get_switch_state", null, null).getInt("RESULT"));
    }
}
