/*
 * Opens the smart-lock and help screens through Host with Bluetooth permission granted, then
 * checks what they show and what they start. openSmartLock stores the switch state before opening,
 * because the screen reads it as it loads, and keeps the controller for tearDown. openHelp clicks
 * the help menu item, destroys the smart-lock screen and opens the help screen with the intent it
 * started. tearDown also resets the build characteristics property that the tablet test changes,
 * so later tests get the default texts.
 */
package com.hihonor.trustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.bluetooth.BluetoothClass;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.trustagent.ui.ConductActivity;
import com.hihonor.trustagent.ui.HelpActivity;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import app.util.TrustAgentManager;

/**
 * The smart-lock and help screens as they open, their card lists and the top blur.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Holds the screen opened last, of either activity type. It stays null when a test opens none,
     * which is why tearDown checks it first.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        Host.setUp();
        Host.grantBluetooth();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        SystemProperties.set("ro.build.characteristics", "default");
    }

    private ConductActivity openSmartLock(boolean switchOn) {
        TrustAgentManager.getInstance(RuntimeEnvironment.getApplication()).setTrustAgentSwitch(switchOn);
        ActivityController<ConductActivity> smartLock = Host.open(ConductActivity.class, null);
        controller = smartLock;
        return smartLock.get();
    }

    @Test
    public void smartLockScreenShowsItsPartsAndOpensBluetoothSettings() {
        // Three bonded devices. The watch and car kit appear in the lists, while the smart-phone
        // class is checked below to be left out.
        Host.bond("Watch", "AA:BB:CC:DD:EE:01", BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        Host.bond("Car kit", "AA:BB:CC:DD:EE:02", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE, false);
        Host.bond("Phone", "AA:BB:CC:DD:EE:03", BluetoothClass.Device.PHONE_SMART, true);
        // Trusting the car kit puts it under Trusted devices, and leaves the connected watch under
        // Paired devices with its Connected status.
        TrustAgentManager.getInstance(RuntimeEnvironment.getApplication()).addTrustAgent("AA:BB:CC:DD:EE:02", "Car kit");
        ConductActivity activity = openSmartLock(true);

        Toolbar toolbar = activity.findViewById(R.id.hw_toolbar);
        assertEquals("Smart lock", toolbar.getTitle().toString());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Item 2 is Help. Item 1 starts the Bluetooth settings and is enabled because Bluetooth is
        // on; the Bluetooth-off test expects it disabled.
        assertEquals("Help", toolbar.getMenu().findItem(2).getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(1).isEnabled());
        // Binding the introduction asks for no new layout.
        assertFalse(((ListView) activity.findViewById(android.R.id.list)).isLayoutRequested());
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        // texts.toString() is the failure message, so a mismatch prints every text on the screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Smart lock [on]", "Trusted devices", "Car kit",
            "Paired devices", "Watch", "Connected", "Add device", activity.getString(R.string.magic_introdution_tip))));
        assertTrue(texts.toString(), !texts.contains("Phone"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introduction).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.open_bluetooth_tip).getVisibility());
        // Each paired card fills the list's width inside its padding. For example, a 1080-wide
        // list with 48 padding on each side must give 984-wide cards.
        RecyclerView paired = activity.findViewById(R.id.paired_list);
        for (int i = 0; i < paired.getChildCount(); i++) {
            assertEquals(paired.getWidth() - paired.getPaddingLeft() - paired.getPaddingRight(),
                paired.getChildAt(i).getWidth());
        }

        activity.findViewById(R.id.card_add_device).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // getNextStartedActivity consumes the intent it returns, so this second check sees the
        // start caused by menu item 1, not the card's.
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffTipShowsAndOpensBluetoothSettings() {
        // With Bluetooth off, menu item 1 is disabled and the open-Bluetooth tip takes over the
        // same job.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConductActivity activity = openSmartLock(false);

        assertFalse(((Toolbar) activity.findViewById(R.id.hw_toolbar)).getMenu().findItem(1).isEnabled());
        View tip = activity.findViewById(R.id.open_bluetooth_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private HelpActivity openHelp(ConductActivity smartLock) {
        shadowOf(smartLock).clickMenuItem(2);
        Intent intent = shadowOf(smartLock).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // The smart-lock screen is destroyed here because the field will then hold only the help
        // controller, and tearDown destroys just that one.
        controller.pause().stop().destroy();
        ActivityController<HelpActivity> help = Host.open(HelpActivity.class, intent);
        controller = help;
        return help.get();
    }

    @Test
    public void helpListsEachTitleWithItsContentAndUpFinishes() {
        HelpActivity help = openHelp(openSmartLock(false));

        assertEquals("Help", ((Toolbar) help.findViewById(R.id.hw_toolbar)).getTitle().toString());
        // Help rows alternate title and content, so title i is text 2i and its content is text
        // 2i+1; for i = 1 that is texts 2 and 3.
        String[] titles = help.getResources().getStringArray(R.array.help_title_default);
        String[] contents = help.getResources().getStringArray(R.array.help_content_default);
        List<String> texts = Host.texts(help.findViewById(R.id.recyclerView));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], texts.get(2 * i));
            assertEquals(contents[i], texts.get(2 * i + 1));
        }
        // Selecting Up (android.R.id.home) finishes the help screen.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpOnTabletListsTheTabletTexts() {
        // The tablet characteristic makes the help screen read the help_content_table array;
        // tearDown sets it back to default.
        SystemProperties.set("ro.build.characteristics", "tablet");
        HelpActivity help = openHelp(openSmartLock(false));

        String[] contents = help.getResources().getStringArray(R.array.help_content_table);
        assertTrue(Host.texts(help.findViewById(R.id.recyclerView)).contains(contents[1]));
    }

    /**
     * Reads the card type from the HnCardDrawable set as the item's background. The item must be
     * laid out, or findViewHolderForAdapterPosition returns null and this throws.
     */
    private static int cardType(RecyclerView list, int position) {
        Drawable background = list.findViewHolderForAdapterPosition(position).itemView.getBackground();
        return ((HnCardDrawable) background).getCardType();
    }

    @Test
    public void deviceListsDrawTheirItemsAsGroupedCards() {
        Host.bond("Watch", "AA:BB:CC:DD:EE:01", BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        Host.bond("Band", "AA:BB:CC:DD:EE:02", BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        Host.bond("Car kit", "AA:BB:CC:DD:EE:03", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE, false);
        Host.bond("Keyboard", "AA:BB:CC:DD:EE:04", BluetoothClass.Device.PERIPHERAL_KEYBOARD, false);
        // The trusted keyboard is alone in its list and so is drawn as a single card. The other
        // three fill the paired list as a top, a middle and a bottom card.
        TrustAgentManager.getInstance(RuntimeEnvironment.getApplication()).addTrustAgent("AA:BB:CC:DD:EE:04", "Keyboard");
        ConductActivity activity = openSmartLock(true);

        RecyclerView trusted = activity.findViewById(R.id.unlock_list);
        RecyclerView paired = activity.findViewById(R.id.paired_list);
        assertEquals(HnCardTypeCallBack.CARD_TYPE_SINGLE, cardType(trusted, 0));
        assertEquals(HnCardTypeCallBack.CARD_TYPE_TOP, cardType(paired, 0));
        assertEquals(HnCardTypeCallBack.CARD_TYPE_MIDDLE, cardType(paired, 1));
        assertEquals(HnCardTypeCallBack.CARD_TYPE_BOTTOM, cardType(paired, 2));
    }

    @Test
    public void toolbarTurnsTransparentWhileTheListIsScrolledUnderIt() {
        // Eight bonded bands, with addresses ending 10 to 17, make the list long enough to scroll
        // by 200 pixels.
        for (int i = 0; i < 8; i++) {
            Host.bond("Band " + i, "AA:BB:CC:DD:EE:1" + i, BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        }
        ConductActivity activity = openSmartLock(true);
        Toolbar toolbar = activity.findViewById(R.id.hw_toolbar);
        Drawable own = toolbar.getBackground();
        ListView list = activity.findViewById(android.R.id.list);

        // Scrolling content under the toolbar swaps its background for a fully transparent colour
        // (0). Scrolling back restores the very drawable it had before.
        list.scrollListBy(200);
        assertNotEquals(own, toolbar.getBackground());
        assertEquals(0, ((ColorDrawable) toolbar.getBackground()).getColor());
        list.scrollListBy(-200);
        assertEquals(own, toolbar.getBackground());
    }
}
