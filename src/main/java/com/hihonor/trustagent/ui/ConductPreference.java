/*
 * Builds the smart-lock preference list from R.xml.conduct_steps, holding an introduction
 * preference and a smart lock preference. switchListener is bound to the smart lock preference:
 * credential requests open the system password screens under requests 100 and 101, and
 * onActivityResult sends their results back to the trust list view. The options menu adds a
 * Bluetooth settings item, enabled by the list's switch state, and a help item. A fold listener
 * and orientation changes update the introduction image.
 */
package com.hihonor.trustagent.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.ArrayMap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import android.widget.ListView;
import com.hihonor.trustagent.R;

import app.util.DataReporter;
import app.util.FoldDisplayManager;
import app.util.StatisticsReporter;
import app.util.TrustAgentListener;

public class ConductPreference extends PreferenceFragment {
    private IntroductionPreference introductionPref;
    /**
     * Fetched lazily from trustAgentPref in onStateChanged or refreshTrustList, so it can still be
     * null when results or menus arrive.
     */
    private HnTrustListView trustListView;
    /**
     * Set in onCreateOptionsMenu; it is null until the menu exists, so onSwitchChanged checks it
     * before use.
     */
    private MenuItem switchMenuItem;

    private TrustAgentPreference trustAgentPref;
    private Context context;
    /**
     * The last seen orientation, read in onCreate and compared in onConfigurationChanged so an
     * unchanged orientation is skipped.
     */
    private int orientation;
    private FoldDisplayManager.FoldListener configListener = mode -> ConductPreference.this.updateIntroduction(mode);
    /**
     * The switch state listener that listens for
     * the status of another switch Preference item
     * on the Activity with which the fragment is associated
     */
    private TrustAgentListener switchListener = new TrustAgentListener() {
        @Override
        public void onCredentialRequested(int type) {
            Intent intent;
            final Bundle extras = new Bundle();
            // Type 0 opens the set-password screen under request 100, and type 1 opens the
            // confirm-credential screen under request 101; other types are ignored.
            switch (type) {
                case 0:
                    extras.putBoolean("hide_no_password", true);
                    intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                    intent.setPackage("com.android.settings");
                    intent.putExtras(extras);
                    // The same extras go both into the intent and into the options bundle.
                    startActivityForResult(intent,
                            100, extras);
                    break;
                case 1:
                    extras.putBoolean("hide_no_password", true);
                    extras.putBoolean("settings_show_confirm_credentials_new", true);
                    intent = new Intent("android.app.action.CONFIRM_DEVICE_CREDENTIAL");
                    intent.setPackage("com.android.settings");
                    intent.putExtras(extras);
                    startActivityForResult(intent,
                            101, extras);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStateChanged() {
            // Detaches from the previous list view first, so a replaced view stops calling this
            // listener.
            if (trustListView != null) {
                trustListView.setSwitchStateListener(null);
            }
            if (trustAgentPref == null) {
                return;
            }
            trustListView = trustAgentPref.getListView();
            if (trustListView == null) {
                return;
            }
            trustListView.setSwitchStateListener(this);
            // Seeds the list view with the switch state held by TrustAgentManager.
            trustListView.setListViewState(HnTrustListView.getTrustAgentManager(context).isTrustAgentSwitchOn());

            // Bottom padding equals the action bar height and the other sides are set to zero.
            // Example: a height of 144 gives padding of 0, 0, 0, 144.
            if (getActivity().getActionBar() != null) {
                int height = getActivity().getActionBar().getHeight();
                trustListView.setPadding(0, 0, 0, height);
            }
        }

        @Override
        public void onSwitchChanged(boolean state) {
            // The Bluetooth settings menu item is enabled only while the list switch is on.
            if (switchMenuItem != null) {
                switchMenuItem.setEnabled(state);
            }
        }
    };

    /**
     * Called by the fold listener with the new display mode; it does nothing before
     * initIntroduction finds the preference.
     */
    private void updateIntroduction(int mode) {
        if (introductionPref != null) {
            introductionPref.applyImageForMode(3, 0, mode, true);
        }
    }

    private void initIntroduction() {
        introductionPref = (IntroductionPreference) findPreference("trust_introduction");
        if (introductionPref != null) {
            // Runs once in onCreate, right after the preference is found.
            introductionPref.updateImageHeight(true);
        }
    }

    /**
     * refresh smartlock address list
     *
     */
    public void refreshTrustList() {
        // Fetches the list view here if no state change has supplied it yet; refreshViewState then
        // redraws it.
        if (trustListView == null) {
            if (trustAgentPref != null) {
                trustListView = trustAgentPref.getListView();
            }
        }
        if (trustListView != null) {
            trustListView.refreshViewState();
        }
    }

    /**
     * Handles the results of the set-password and confirm-credential screens.
     *
     * @param requestCode
     *         request code the screen was started with
     * @param resultCode
     *         result code returned by the screen
     * @param data
     *         Intent returned by the screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 accepts only RESULT_FIRST_USER, not RESULT_OK. Request 101 needs RESULT_OK.
        if (requestCode == 100
                && resultCode == Activity.RESULT_FIRST_USER) {
            // A result that arrives before the list view was fetched is dropped.
            if (trustListView != null) {
                trustListView.enableSmartLock();
            }
        }
        if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            if (trustListView != null) {
                trustListView.onUnlockDialogConfirm();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // Only a real orientation change refreshes the image; a configuration change that keeps
        // the same orientation does nothing.
        if (newOrientation != orientation) {
            orientation = newOrientation;
            if (introductionPref != null) {
                introductionPref.applyImageForMode(1, orientation, 0, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which search the preferences it adds.
        addPreferencesFromResource(R.xml.conduct_steps);
        // The host activity is kept as the context for TrustAgentManager, intents and resources.
        context = getActivity();
        initIntroduction();
        trustAgentPref = (TrustAgentPreference) findPreference("smart_lock");
        if (trustAgentPref != null) {
            // Lets the smart lock preference call switchListener; onDestroy unbinds it.
            trustAgentPref.setBindListener(switchListener);
        }
        setHasOptionsMenu(true);
        // Seeds the orientation that onConfigurationChanged compares against.
        orientation = context.getResources().getConfiguration().orientation;
        // register fold listener
        FoldDisplayManager.getInstance().addListener(configListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Ids 1 and 2 must match the cases in onOptionsItemSelected. Item 1 is enabled through
            // onSwitchChanged.
            switchMenuItem = menu.add(0, 1, 0, R.string.bluetooth_settings);
            // Item 2, the help item, is always enabled and shown as an action.
            MenuItem helpMenuItem = menu.add(0,
                    2, 0, R.string.help);
            helpMenuItem.setEnabled(true);
            helpMenuItem.setIcon(R.drawable.ic_help);
            helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // If the list view already exists, its switch state and bottom padding are re-applied when
        // the menu is built.
        if (trustListView != null) {
            trustListView.setListViewState(HnTrustListView.getTrustAgentManager(context).isTrustAgentSwitchOn());
        }
        super.onCreateOptionsMenu(menu, inflater);

        if (trustListView != null && getActivity().getActionBar() != null) {
            int height = getActivity().getActionBar().getHeight();
            trustListView.setPadding(0, 0, 0, height);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (trustAgentPref != null) {
            // Unbinds both listeners so the preference and list view stop calling into this
            // fragment.
            trustAgentPref.setBindListener(null);
        }
        if (trustListView != null) {
            trustListView.setSwitchStateListener(null);
        }
        // unregister fold listener
        FoldDisplayManager.getInstance().removeListener(configListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }
        // Returns true for any non-null item, including ids it does not handle.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            // Opens HelpActivity inside this package and reports event 103; the Bluetooth item
            // below reports event 102.
            case 2:
                Intent intent = new Intent(context, HelpActivity.class);
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
                new StatisticsReporter(getActivity()).report(1);
                DataReporter.report(context, 103, new ArrayMap<>());
                break;
            case 1:
                Intent btSettings = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                btSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                btSettings.setPackage("com.android.settings");
                startActivity(btSettings);
                new StatisticsReporter(getActivity()).report(1);
                DataReporter.report(context, 102, new ArrayMap<>());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null view returns before super.onViewCreated is reached.
        if (view == null) {
            return;
        }

        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            // Removes the list's dividers.
            listView.setDivider(null);
        }
    }
}
