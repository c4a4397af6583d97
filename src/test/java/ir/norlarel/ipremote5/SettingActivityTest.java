/*
 * Drives SettingActivity under Robolectric to check two things: that its fields, checkboxes and
 * buttons read and write the app's default SharedPreferences, and that it talks to a RelayModule
 * TCP server over a socket. Before each test the shadow WifiManager's DHCP gateway is set so that
 * the activity dials the loopback address, where connectedScreen starts a RelayModule. After each
 * test any open dialog is dismissed and the module is closed. Socket traffic runs on other
 * threads, so tests poll with waitFor, which also runs the main looper so that posted handler
 * messages reach the views.
 */
package ir.norlarel.ipremote5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import relaymodule.RelayModule;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    RelayModule module;
    ActivityController<SettingActivity> controller;

    @Before
    public void gatewayIsThisMachine() {
        // the app dials its Wi-Fi gateway: point it at 127.0.0.1
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void stopModule() throws Exception {
        // the screen's own dismiss comes 2 s later, into the next test: have it find the dialog gone
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Closing the module's ServerSocket ends its accept loop and frees port 1394 for the next
        // test's module.
        if (module != null) {
            module.close();
        }
    }

    /**
     * The module is started before the activity is built so the connection made during setup finds
     * the server listening. The method then blocks until the activity reports connected and the
     * module has logged "Start".
     */
    SettingActivity connectedScreen() throws Exception {
        module = new RelayModule();
        module.start();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        waitFor(() -> activity.connected && module.received.contains("Start"));
        return activity;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper on each pass so that
     * messages from socket threads are handled.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a condition that turns true during
        // the last sleep still passes, and one that never held fails the test.
        assertTrue(done.getAsBoolean());
    }

    /**
     * This is the file name that PreferenceManager's default preferences use for this package, and
     * the tests below show the activity reads and writes it.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("ir.norlarel.ipremote5_preferences", Context.MODE_PRIVATE);
    }

    /**
     * findViewsWithText matches by case-insensitive substring, so word must pick out the wanted
     * button first in view order. get(0) throws when nothing matches, and the assert fails when
     * the view has no click listener.
     */
    static void click(SettingActivity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }

    static <T extends View> T view(SettingActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * On an empty preference file the activity writes its defaults. Values committed straight to
     * the file must then show in a second activity.
     */
    @Test
    public void firstStartStoresDefaultsAndLaterStartsShowSaved() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0", ((TextView) view(activity, "textViewVer2")).getText().toString());
        assertEquals("192.168.1.50", ((EditText) view(activity, "editTextFixIP")).getText().toString());
        assertEquals("ALL:", ((EditText) view(activity, "editTextCHa")).getText().toString());
        for (int i = 1; i <= 8; i++) {
            assertEquals("CH" + i + ":", ((EditText) view(activity, "editTextCH" + i)).getText().toString());
            assertEquals("300", ((EditText) view(activity, "editTextLah" + i)).getText().toString());
            assertFalse(((CheckBox) view(activity, i == 1 ? "checkBox" : "checkBox" + i)).isChecked());
            // Pulse modes are stored as the strings "true" and "false", so they are read with
            // getString.
            assertEquals("false", prefs().getString("chpulse" + i, ""));
        }

        // commit writes synchronously, so the values are in place before the next activity reads
        // them during setup.
        prefs().edit().putString("ch2Label", "Fan").putString("timepulse3", "700")
                .putString("chpulse4", "true").putString("ip_fix", "192.168.1.77").commit();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Fan", ((EditText) view(again, "editTextCH2")).getText().toString());
        assertEquals("700", ((EditText) view(again, "editTextLah3")).getText().toString());
        assertTrue(((CheckBox) view(again, "checkBox4")).isChecked());
        assertEquals("192.168.1.77", ((EditText) view(again, "editTextFixIP")).getText().toString());
    }

    /**
     * Each field saves as soon as its text changes, with no button press, so the preferences are
     * checked right after each setText.
     */
    @Test
    public void typedLabelsPulseTimesAndFixedIpAreSaved() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 1; i <= 8; i++) {
            ((EditText) view(activity, "editTextCH" + i)).setText("Lamp" + i);
            ((EditText) view(activity, "editTextLah" + i)).setText("5" + i);
            assertEquals("Lamp" + i, prefs().getString("ch" + i + "Label", ""));
            assertEquals("5" + i, prefs().getString("timepulse" + i, ""));
        }
        ((EditText) view(activity, "editTextCHa")).setText("Everything");
        ((EditText) view(activity, "editTextFixIP")).setText("192.168.1.60");
        assertEquals("Everything", prefs().getString("chaLabel", ""));
        assertEquals("192.168.1.60", prefs().getString("ip_fix", ""));
    }

    @Test
    public void pulseBoxesSaveTheirMode() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 1; i <= 8; i++) {
            // The first box's id has no number; the others are checkBox2 to checkBox8.
            CheckBox box = view(activity, i == 1 ? "checkBox" : "checkBox" + i);
            // Two clicks per box: the first stores "true", the second restores "false", so each
            // box ends unchecked.
            box.performClick();
            assertEquals("true", prefs().getString("chpulse" + i, ""));
            box.performClick();
            assertEquals("false", prefs().getString("chpulse" + i, ""));
        }
    }

    /**
     * No RelayModule runs here, so the socket never connects and each module button only shows a
     * toast. The toast is reset between clicks so that each assert sees the toast from its own
     * click.
     */
    @Test
    public void moduleButtonsWithoutModuleSayNotConnected() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((EditText) view(activity, "editTextSsid")).setText("HomeWifi");
        ((EditText) view(activity, "editTextPwds")).setText("password");
        click(activity, "Send");
        assertEquals("Not Connect!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(activity, "Get IP");
        assertEquals("Not Connect!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(activity, "Disable AP");
        assertEquals("Not Connect!", ShadowToast.getTextOfLatestToast());
        // No progress dialog opened, unlike a Send that gets through.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void exitEndsTheTask() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(activity, "Exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingOpensSettingActivity() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(activity, "Setting");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void connectsToTheGatewayAndSaysStart() throws Exception {
        SettingActivity activity = connectedScreen();
        // The address comes from the gateway set in gatewayIsThisMachine.
        assertEquals("127.0.0.1", activity.Module_IP);
        // Exactly one "Start" was logged, so connecting sends nothing else.
        assertEquals(Arrays.asList("Start"), module.received);
    }

    @Test
    public void sendsHomeWifiSettingsOnlyWhenLongEnough() throws Exception {
        SettingActivity activity = connectedScreen();
        ((EditText) view(activity, "editTextSsid")).setText("HomeWifi");
        ((EditText) view(activity, "editTextPwds")).setText("short");
        click(activity, "Send");
        // "short" has 5 characters, under the limit the message states, so this click is rejected.
        assertEquals("SSID & password must be bigger than 8 character Or IP is Empty", ShadowToast.getTextOfLatestToast());

        ((EditText) view(activity, "editTextPwds")).setText("password");
        click(activity, "Send");
        waitFor(() -> module.received.size() == 2);
        assertEquals(Arrays.asList("Start", "ip_remote:HomeWifi:password:192.168.1.50:"), module.received);
        // An accepted Send opens a ProgressDialog, which the @After method dismisses.
        assertEquals("Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void asksTheModuleIpAndShowsTheAnswer() throws Exception {
        SettingActivity activity = connectedScreen();
        click(activity, "Get IP");
        TextView deviceIp = view(activity, "textViewDevideIP");
        // No ip_remote was sent in this test, so the module answers get_devip with "devip:" plus
        // its own bound address, 127.0.0.1. The view must end up showing only that address.
        waitFor(() -> deviceIp.getText().toString().equals("127.0.0.1"));
    }

    @Test
    public void turnsTheAccessPointOff() throws Exception {
        SettingActivity activity = connectedScreen();
        click(activity, "Disable AP");
        waitFor(() -> module.received.contains("disable_ap"));
    }

    @Test
    public void leavingTheScreenClosesTheSocketAndComingBackReopensIt() throws Exception {
        SettingActivity activity = connectedScreen();
        controller.pause();
        // The module sets appClosed when its read ends, so this passes only if pausing closes the
        // activity's socket.
        waitFor(() -> module.appClosed);

        controller.resume();
        // Resuming opens a new connection that sends "Start" again, so two are logged. The Disable
        // AP click then checks that the new socket carries commands.
        waitFor(() -> activity.connected && module.received.equals(Arrays.asList("Start", "Start")));
        click(activity, "Disable AP");
        waitFor(() -> module.received.contains("disable_ap"));
    }
}
