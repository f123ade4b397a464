/*
 * Serves trust-agent state to other processes from the TrustAgentManager store. call() first
 * resolves the binder caller's UID to its package names and compares them with a fixed allow list.
 * query() has no such check and answers only one URI with one selection. A single static cursor is
 * shared through publishTrustState: onCreate seeds it, and each matching query rebuilds it from
 * the current map size and returns it while holding the class lock.
 */
package com.hihonor.trustagent.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import app.util.TrustAgentLog;
import app.util.TrustAgentManager;

import java.util.Arrays;
import java.util.Map;

/**
 * Answers trust-agent state through call() for allow-listed packages only, and through query() as
 * a one-row cursor, a new one for each query.
 */
public class TrustAgentProvider extends ContentProvider {
    /**
     * Maps the provider's one path to code 1 in the static block, and anything else gives
     * NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static MatrixCursor trustDeviceCursor = null;
    private static final String[] ALLOW_PACKAGE_NAMES = new String[]{"com.hihonor.systemserver"};

    /**
     * Allows the caller when any package sharing its UID appears in packageNames. A null or empty
     * package list from PackageManager, or a null allow list, denies.
     */
    private boolean isCallerAllowed(String[] packageNames) {
        PackageManager pm = this.getContext().getPackageManager();
        String[] callingPackages = pm.getPackagesForUid(Binder.getCallingUid());
        String message;
        if (callingPackages != null && callingPackages.length != 0 && packageNames != null) {
            for(int i = 0; i < callingPackages.length; ++i) {
                for(int j = 0; j < packageNames.length; ++j) {
                    if (packageNames[j].equals(callingPackages[i])) {
                        return true;
                    }
                }
            }

            // Only the first calling package is logged, even when the UID has several.
            message = "check invalid caller: " + Binder.getCallingUid() + "  " + callingPackages[0] + " " + Arrays.toString(packageNames);
        } else {
            message = "check invalid caller: " + Binder.getCallingUid();
        }

        Log.w("TrustAgentProvider", message);
        return false;
    }

    @Override
    public boolean onCreate() {
        // Seeds the shared cursor from the stored devices before any query arrives.
        publishTrustState(TrustAgentManager.getInstance(this.getContext()).getTrustAgentMap().size() != 0);
        return false;
    }

    /**
     * Replaces the static cursor with a new one holding a single row: 1 if a trusted device
     * exists, else 0. The cursor is filled before it is published.
     */
    public static synchronized void publishTrustState(boolean hasTrustDevice) {
        String[] columns = new String[]{"has_trustagent_device"};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(new Integer[]{hasTrustDevice ? 1 : 0});
        trustDeviceCursor = cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        if (!this.isCallerAllowed(ALLOW_PACKAGE_NAMES)) {
            // Denied callers get only RESULT -1 and no data.
            bundle.putInt("RESULT", -1);
            return bundle;
        } else {
            TrustAgentLog.info("TrustAgentProvider", "method=" + method);
            // A method name other than the two below returns an empty bundle to an allowed caller.
            if ("get_trust_list".equals(method)) {
                // Each trusted device as the app stores it: its address hash and its name.
                Map<String, String> trustAgentMap = TrustAgentManager.getInstance(this.getContext()).getTrustAgentMap();
                for (Map.Entry<String, String> entry : trustAgentMap.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            } else if ("get_switch_state".equals(method)) {
                // The switch reads as off when it was never stored.
                boolean isEnable = TrustAgentManager.getInstance(this.getContext()).isTrustAgentSwitchOn();
                bundle.putBoolean("switch", isEnable);
            }

            return bundle;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null) {
            return null;
        } else {
            int result = uriMatcher.match(uri);
            // The selection must equal the column name exactly, and projection, selectionArgs and
            // sortOrder are not read.
            if (result == 1 && "has_trustagent_device".equals(selection)) {
                boolean newState = TrustAgentManager.getInstance(this.getContext()).getTrustAgentMap().size() != 0;
                // Each query gets a cursor of its own, since its caller closes it.
                synchronized (TrustAgentProvider.class) {
                    // publishTrustState is static synchronized and so takes this same class
                    // monitor. Holding it across both steps makes the returned cursor the one just
                    // built, not one replaced by another thread.
                    publishTrustState(newState);
                    return trustDeviceCursor;
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete report zero rows, and insert returns null.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    static {
        // Only this authority with the path "trustagent" matches, giving the code 1 that query
        // requires.
        uriMatcher.addURI("com.hihonor.trustagent.utils", "trustagent", 1);
        trustDeviceCursor = null;
    }
}
