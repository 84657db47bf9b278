/*
 * Drives MainActivity and VPNStartWidget under Robolectric and checks what they show, store in
 * "MyPref", bind and start. States and byte counts reach the activity only through the static
 * listener sets of x: state() and x.bytes fire them, and idling the main looper runs what the
 * activity posted in reply. The sets outlive each activity, so launch() and the @After method drop
 * the previous activity's listeners first. One test makes a real connection, from LaunchVPN
 * through OpenVPNService to a local ServerSocket on port 443.
 */
package apps.tm.openvpnlibsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.d;
import de.blinkt.openvpn.core.f;
import de.blinkt.openvpn.core.s;
import de.blinkt.openvpn.core.x;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VpnAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    /**
     * The activity of the latest launch(). It is null before the first launch, and removeListeners
     * then passes null to x.b, where removing null from the set changes nothing.
     */
    private MainActivity activity;

    /**
     * Removes the last activity's listeners before building a new one, so a second launch within
     * one test leaves only the new activity hearing x.
     */
    private ActivityController<MainActivity> launch() {
        removeListeners();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    /**
     * Also called from launch(). Without it an activity left registered in the static sets of x
     * would react to later tests' states.
     */
    @After
    public void removeListeners() {
        x.b((x.d) activity);
        x.b((x.a) activity);
    }

    private <V extends View> V view(int id) {
        return activity.findViewById(id);
    }

    private void press() {
        view(R.id.buttonConnect).performClick();
    }

    /**
     * The level is always CONNECTING, so the activity's reaction depends on the state name alone.
     * DISCONNECTED, for example, still clears the flags.
     */
    private void state(String state) {
        x.state(state, d.CONNECTING);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls at most 100 times, 50 ms apart, so about 5 s in all. Each round idles the main looper
     * to run what OpenVPNService's own thread posted. The final assert fails the test if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void startSeedsServersOnceRestoresLastServerAndBindsTheService() {
        ActivityController<MainActivity> controller = launch();
        assertEquals("VPN Turkmenistan", ((Toolbar) view(R.id.toolbar)).getTitle());
        assertEquals(View.INVISIBLE, view(R.id.editText).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.speedMeterLayout).getVisibility());
        // The first start writes the server list into prefs; with no "serverLast" stored, the
        // field shows 0.0.0.0.
        assertEquals("203.0.113.1", prefs.getString("server1", null));
        assertEquals("0.0.0.0", text(R.id.editText));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Pausing unbinds the service connection that was bound at start.
        controller.pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.stop();
        // After onStop a CONNECTED state no longer sets the flag.
        state("CONNECTED");
        assertFalse(activity.connected);

        // Presetting both keys shows that a later start neither overwrites "server1" nor ignores
        // "serverLast".
        prefs.edit().putString("server1", "127.0.0.1").putString("serverLast", "127.0.0.2").commit();
        launch();
        assertEquals("127.0.0.1", prefs.getString("server1", null));
        assertEquals("127.0.0.2", text(R.id.editText));
    }

    @Test
    public void aboutMenuItemShowsTheDialogThatOnlyItsButtonCloses() {
        launch();
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back or an outside tap leaves it open and only the negative button
        // closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Хорошо", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkBoxShowsAndHidesTheAddressField() {
        launch();
        view(R.id.checkBox).performClick();
        assertEquals(View.VISIBLE, view(R.id.editText).getVisibility());
        view(R.id.checkBox).performClick();
        assertEquals(View.INVISIBLE, view(R.id.editText).getVisibility());
    }

    @Test
    public void connectLaunchesConfigThroughTheServiceAndASecondPressStopsIt() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // Ticking the box and typing an address makes the next press use that address as the host.
        view(R.id.checkBox).performClick();
        ((TextView) view(R.id.editText)).setText("127.0.0.1");
        press();
        de.blinkt.openvpn.a config = s.a(app).a("Config");
        assertEquals("127.0.0.1", config.host);
        // The profile's port is 443, not the parser's default 1194.
        assertEquals(443, config.port);
        Intent launchVpn = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launchVpn.getComponent().getClassName());
        assertEquals(config.b().toString(), launchVpn.getStringExtra(LaunchVPN.EXTRA_KEY));

        // Clears earlier services so that the next one read is the one LaunchVPN starts.
        shadowOf(app).clearStartedServices();
        // LaunchVPN.onCreate looks up the profile by the UUID extra and starts OpenVPNService for
        // it.
        Robolectric.buildActivity(LaunchVPN.class, launchVpn).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        // The server stands in for the VPN endpoint at the profile's host and port, so port 443
        // must be free.
        try (ServerSocket server = new ServerSocket(443)) {
            server.setSoTimeout(5000);
            OpenVPNService service = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1).get();
            try (Socket tunnel = server.accept()) {
                waitFor(() -> activity.connected);
                assertEquals(app.getString(R.string.connected), text(R.id.buttonConnect));
                assertEquals(View.VISIBLE, view(R.id.speedMeterLayout).getVisibility());

                // Hands the activity the service's own binder on its next bind, so a press reaches
                // this service's stopTunnel.
                shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), service.onBind(start));
                // Pause unbinds and resume binds again; idling delivers the new connection.
                controller.pause().resume();
                ShadowLooper.idleMainLooper();
                press();
                tunnel.setSoTimeout(5000);
                // The press closes the tunnel socket, so the server's read sees end of stream (-1)
                // within the 5 s timeout.
                assertEquals(-1, tunnel.getInputStream().read());
            }
        }
    }

    @Test
    public void connectUsesAStoredServerOrOnlyTheAssetWhenTheTickedFieldIsEmpty() {
        launch();
        press();
        // With the box unticked, the host is one of the addresses stored in prefs.
        assertTrue(prefs.getAll().containsValue(s.a(app).a("Config").host));

        // Resets the flags so the next press connects rather than stops.
        state("DISCONNECTED");
        view(R.id.checkBox).performClick();
        ((TextView) view(R.id.editText)).setText("");
        press();
        assertEquals("Введите адрес сервера", ((TextView) view(R.id.editText)).getHint().toString());
        assertEquals(app.getColor(R.color.red), ((TextView) view(R.id.editText)).getCurrentHintTextColor());
        // The field is only marked with the red hint. The profile is rebuilt from the asset alone:
        // its config has no remote line, so the host stays null, and its proto is tcp.
        assertNull(s.a(app).a("Config").host);
        assertEquals("tcp", s.a(app).a("Config").proto);
    }

    @Test
    public void pressWhileConnectingOrConnectedStopsTheVpn() {
        boolean[] stopped = {false};
        // Set before launch, so the bind at start receives this binder, whose b records the stop
        // request.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                new f.a() {
                    @Override
                    public void b(boolean replaceConnection) {
                        stopped[0] = true;
                    }
                });
        launch();
        ShadowLooper.idleMainLooper();
        press();
        assertTrue(activity.connecting);
        // The second press, made while connecting, must stop through the binder and start no
        // further LaunchVPN.
        shadowOf(app).clearNextStartedActivities();
        press();
        assertFalse(activity.connecting);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(stopped[0]);

        // While connected, a press both calls the binder and stops OpenVPNService.
        state("CONNECTED");
        stopped[0] = false;
        press();
        assertFalse(activity.connected);
        assertTrue(stopped[0]);
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.connect), text(R.id.buttonConnect));
        assertEquals(View.INVISIBLE, view(R.id.speedMeterLayout).getVisibility());
    }

    @Test
    public void statesSetTheButtonAndTheFlags() {
        launch();
        view(R.id.checkBox).performClick();
        ((TextView) view(R.id.editText)).setText("127.0.0.3");
        state("CONNECTED");
        // CONNECTED sets progress 100 and saves the ticked field's address as "serverLast".
        assertEquals(100, ((ActionProcessButton) view(R.id.buttonConnect)).getProgress());
        assertEquals(app.getString(R.string.connected), text(R.id.buttonConnect));
        assertEquals("127.0.0.3", prefs.getString("serverLast", null));

        state("DISCONNECTED");
        assertFalse(activity.connected);
        assertEquals(app.getString(R.string.connect), text(R.id.buttonConnect));

        state("CONNECTED");
        // AUTH_FAILED after CONNECTED shows the toast and resets the button and the speed meter.
        state("AUTH_FAILED");
        assertEquals("Wrong Username or Password!", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.connect), text(R.id.buttonConnect));
        assertEquals(View.INVISIBLE, view(R.id.speedMeterLayout).getVisibility());

        state("TCP_CONNECT");
        assertTrue(activity.connecting);
        state("DISCONNECTED");
        assertFalse(activity.connecting);
        state("CONNECTING");
        assertTrue(activity.connecting);
    }

    @Test
    public void connectedDisconnectsAfterThirtyMinutesUnlessAlreadyDisconnected() {
        ActivityController<MainActivity> controller = launch();
        state("CONNECTED");
        // The 30-minute stop is posted on the main looper: nothing has stopped after 29 minutes,
        // and the service stops in the 30th.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStoppedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.connect), text(R.id.buttonConnect));
        assertFalse(activity.connected);

        // a reconnect within the 30 minutes gets a full 30 minutes of its own
        state("CONNECTED");
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        press();
        // Reading off the stop caused by the press leaves only timer stops for the asserts below.
        shadowOf(app).getNextStoppedService();
        state("CONNECTED");
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // This is 30 minutes after the first CONNECTED, so nothing stopping means the first
        // countdown was dropped.
        assertNull(shadowOf(app).getNextStoppedService());
        press();
        shadowOf(app).getNextStoppedService();
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        // This is 30 minutes after the second CONNECTED; that connection was pressed off, so its
        // countdown is gone too.
        assertNull(shadowOf(app).getNextStoppedService());

        state("CONNECTED");
        controller.pause().stop().destroy();
        // Destroying the activity stops the service. The idle below shows that its countdown no
        // longer fires afterwards.
        shadowOf(app).getNextStoppedService();
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void byteCountsShowHalfOfEachInterval() {
        launch();
        // diffIn 4096 and diffOut 1000 show as 2048 and 500 bytes formatted as bits per second:
        // 16384 bit/s gives "16.4 kbit/s" and 4000 bit/s gives "4.0 kbit/s".
        x.bytes(100000, 50000, 4096, 1000);
        ShadowLooper.idleMainLooper();
        assertEquals("↓: " + OpenVPNService.a(2048, true, app.getResources()), text(R.id.textDownload));
        assertEquals("↑: " + OpenVPNService.a(500, true, app.getResources()), text(R.id.textUpload));
    }

    /**
     * "Video Closed" marks the rewarded video and "onAdOpened" the interstitial, as logged by the
     * app under the tag "qweqwe".
     */
    private List<String> adLogs() {
        return ShadowLog.getLogsForTag("qweqwe").stream().map(log -> log.msg)
                .filter(msg -> msg.equals("Video Closed") || msg.equals("onAdOpened")).collect(Collectors.toList());
    }

    @Test
    public void pressOffersALoadedRewardedVideoFirstThenTheInterstitial() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Without Wi-Fi, the first press shows the interstitial and no rewarded video.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        launch();
        press();
        assertEquals(List.of("onAdOpened"), adLogs());

        ShadowLog.clear();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        press();
        // With Wi-Fi, the first press plays the rewarded video. The next two presses each get the
        // interstitial, so it is ready again for each press, while the video does not return.
        assertEquals(List.of("Video Closed"), adLogs());
        press();
        press();
        assertEquals(List.of("Video Closed", "onAdOpened", "onAdOpened"), adLogs());
    }

    @Test
    public void widgetShowsItsTextAndItsTapLaunchesConfigFromTheLastServer() {
        // The widget tap takes its host from "serverLast", not from the field.
        prefs.edit().putString("serverLast", "127.0.0.4").commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(VPNStartWidget.class, R.layout.vpnstart_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(app.getString(R.string.appwidget_text),
                ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());

        widget.findViewById(R.id.rl_widget_main).performClick();
        // Idling runs what the widget's click handling posted before the profile and the started
        // activity are checked.
        ShadowLooper.idleMainLooper();
        de.blinkt.openvpn.a config = s.a(app).a("Config");
        assertEquals("127.0.0.4", config.host);
        Intent launchVpn = shadowOf(app).getNextStartedActivity();
        assertEquals(config.b().toString(), launchVpn.getStringExtra(LaunchVPN.EXTRA_KEY));
        // The widget starts LaunchVPN from a non-activity context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launchVpn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
