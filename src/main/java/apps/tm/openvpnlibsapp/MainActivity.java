/*
 * Lets the user start and stop an OpenVPN connection. Each tap on the connect button first shows
 * an ad, then either tears the tunnel down or builds a profile named "Config" and launches it
 * through LaunchVPN. That profile is a "remote" line followed by a bundled .ovpn asset. The
 * overridden a methods receive traffic counts and state strings, and they set the connected and
 * connecting flags that onClick, disconnectUi and the 30-minute timer also read and write.
 * onResume passes the activity to x.a and binds OpenVPNService, onPause unbinds it, and onStop
 * passes the activity to x.b. The server is either typed by hand or picked at random from three
 * addresses seeded in preferences on the first launch.
 */
package apps.tm.openvpnlibsapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.d;
import de.blinkt.openvpn.core.f;
import de.blinkt.openvpn.core.s;
import de.blinkt.openvpn.core.x;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class MainActivity  extends AppCompatActivity implements View.OnClickListener, x.a, x.d {


    String logTag = getClass().getSimpleName();

    private Toolbar toolbar;
    String remoteText;

    /**
     * Holds what f.a.a returns for the bound binder and is nulled when the service connection is
     * lost; stopVpnService checks it for null before calling it.
     */
    private f vpnService;
    private LinearLayout speedMeterLayout;
    private TextView uploadText;
    private TextView downloadText;
    private CheckBox manualCheckBox;

    private ActionProcessButton connectButton;
    private EditText addressEdit;


    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * connected is set only by a CONNECTED state and cleared by a connect tap, a DISCONNECTED
     * state or the timer. connecting is set by startVpn and by TCP_CONNECT or CONNECTING, and
     * cleared by onClick, disconnectUi and DISCONNECTED. onClick picks its branch from these two
     * flags.
     */
    boolean connected;
    boolean connecting;
    boolean userClicked;

    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    String configText;

    /**
     * Created while the activity is constructed on the main thread, so the auto-disconnect
     * runnable also runs there and may touch views directly.
     */
    final Handler handler = new Handler();


    String randomRemote = null;

    /**
     * Builds the OpenVPN remote directive from the typed text, with port 443 and TCP fixed. For
     * typed text A the result is "remote A 443 tcp " plus a newline. addProfile calls it only when
     * the field is not empty.
     */
    private String getManualRemote() {
        remoteText = "remote " + addressEdit.getText().toString() + " " + "443" + " " + "tcp" + " " + "\n";
        Log.d("qweqwe", "adressFromEditText: " + remoteText);
        Log.d("qweqwe", addressEdit.getText().toString());
        return remoteText;
    }


    private String getRandomRemote() {


        prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        String server1 = "";
        String server2 = "";
        String server3 = "";
        if (prefs != null) {
            server1 = prefs.getString("server1", "0.0.0.0");
            server2 = prefs.getString("server2", "0.0.0.0");
            server3 = prefs.getString("server3", "0.0.0.0");
        }

        String[] adressesList = {server1, server2, server3};
        Random random = new Random();
        int index = random.nextInt(adressesList.length);
        String item = adressesList[index];
        randomRemote = "remote " + item + " " + "443" + " " + "tcp" + " " + "\n";
        Log.d("qweqwe", "adressFromShared: " + randomRemote);
        return randomRemote;
    }

    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            vpnService = f.a.a(iBinder);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    /**
     * Only the per-interval differences are shown, and the totals in and out are ignored. Each
     * difference is halved before OpenVPNService.a formats it; for example, a diffIn of 4096
     * passes 2048. TextViews may only be changed on the UI thread, so the update is posted with
     * runOnUiThread.
     */
    @Override
    public void a(final long in, final long out, long diffIn, long diffOut) {
        final long download = diffIn;
        final long upload = diffOut;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadText.setText(String.format("↓: %s", OpenVPNService.a(download / 2, true, getResources())));
                uploadText.setText(String.format("↑: %s", OpenVPNService.a((upload / 2), true, getResources())));
            }
        });
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonConnect:

                // An ad is requested on every connect-button tap, before the connection branch
                // runs.
                showInterstitial();

                userClicked = true;
                String stat;
                // This branch is checked first because, after CONNECTED, both flags can be true;
                // startVpn set connecting and nothing cleared it. This branch clears both.
                if (connected) {
                    disconnectUi();
                    connected = false;
                    connecting = false;
                    stat = "Connected";
                } else if (connecting) {
                    disconnectUi();
                    stat = "Connecting";
                } else {
                    // addProfile must store the new Config profile before startVpn looks it up by
                    // that name.
                    addProfile();
                    startVpn();

                    stat = "start";

                }
                Log.d("qweqwe", stat);
                break;
                case R.id.checkBox:
                    // INVISIBLE rather than GONE keeps the field's layout space. The hidden text
                    // is kept and is still read by saveLastServer.
                    if (manualCheckBox.isChecked()) {
                        addressEdit.setVisibility(View.VISIBLE);

                    } else {

                        addressEdit.setVisibility(View.INVISIBLE);
                    }
                break;
            default:
                break;

        }
    }
    /**
     * Starts LaunchVPN with the profile's b() value, as a string, under the shortcut UUID extra
     * key. A null profile throws at vpnProfile.b(), and startVpn catches and logs that.
     */
    public void launchShortcut(de.blinkt.openvpn.a vpnProfile)
    {
        Intent shortcutIntent = new Intent(getApplicationContext(), LaunchVPN.class);
        shortcutIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile.b().toString());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        startActivity(shortcutIntent);
    }

    @Override
    public void a(String message) {

    }

    /**
     * Both branches leave the button in endless mode at progress 0; only the label and the speed
     * meter differ. The Boolean is unboxed for the test, and the callers shown pass false.
     */
    void setConnectedUi(Boolean connected) {



        if (connected == true) {
            connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
            connectButton.setProgress(0);
            connectButton.setText(getString(R.string.connected));

            speedMeterLayout.setVisibility(View.VISIBLE);
        } else {
            connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
            connectButton.setProgress(0);
            connectButton.setText(getString(R.string.connect));
            speedMeterLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Only the state strings tested below change the flags. Every state except CONNECTED hides the
     * speed meter. Each CONNECTED restarts the 30-minute timer.
     */
    @Override
    public void a(final String state, String message, int resid, d level) {
        // Every flag and view change is posted to the UI thread, so it cannot interleave with
        // onClick.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {


                if (state.equals("CONNECTED")) {
                    connected = true;
                    userClicked = false;
                    showConnectedUi();
                    // The auto-disconnect timer is re-armed on each CONNECTED, and saveLastServer
                    // then records the typed address for the widget.
                    scheduleDisconnect();
                    speedMeterLayout.setVisibility(View.VISIBLE);
                    saveLastServer();
                } else speedMeterLayout.setVisibility(View.INVISIBLE);

                // An authentication failure only resets the button; connected and connecting are
                // left unchanged here.
                if (state.equals("AUTH_FAILED")) {
                    Toast.makeText(getApplicationContext(), "Wrong Username or Password!", Toast.LENGTH_SHORT).show();

                    setConnectedUi(false);


                }
                // Both TCP_CONNECT and CONNECTING mark an attempt in progress, so the next tap
                // cancels it instead of starting a second one.
                if (state.equals("TCP_CONNECT")) {
                    connecting = true;
                }
                if (state.equals("CONNECTING")) {
                    connecting = true;
                }
                if (state.equals("DISCONNECTED")) {
                    connecting = false;
                    connected = false;
                    setConnectedUi(false);
                }
            }


        });
    }


    /**
     * Opens the about dialog; the menu item argument is not used.
     */
    public void doThis(MenuItem item) {

        AboutDialog.showAbout(this);
    }

    /**
     * Checks only the Wi-Fi network type, so on mobile data alone this returns false and onCreate
     * skips the rewarded ad. A null NetworkInfo also gives false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni != null && ni.isConnected();
    }

    /**
     * Progress 1 in endless mode shows the working animation. connecting is set before the launch
     * so that a second tap takes the cancel branch in onClick. An exception from the profile
     * lookup or the launch is only logged, which leaves the button and the flag as set here.
     */
    void startVpn() {

        connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
        connectButton.setProgress(1);
        connecting = true;
        try {

            launchShortcut(s.a(MainActivity.this).a("Config"));

        } catch (Exception e) {
            Log.d(logTag, "StartVPN: " + e.getMessage());
        }
    }

    /**
     * Stops the service first and then resets the button to its idle label. It clears connecting
     * but not connected, which its callers clear themselves when needed.
     */
    void disconnectUi() {
        stopVpnService();
        connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
        connectButton.setProgress(0);
        connectButton.setText(getString(R.string.connect));
        speedMeterLayout.setVisibility(View.INVISIBLE);
        connectButton.refreshDrawableState();
        connecting = false;
    }

    /**
     * Calls s.b with this activity. Then, only while a service is bound, it calls
     * vpnService.b(false). A RemoteException from that binder call is ignored.
     */
    public void stopVpnService() {

        s.b(this);

        if (vpnService != null) {
            try {
                vpnService.b(false);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Progress 100 shows the button as complete, where the idle state uses 0.
     */
    void showConnectedUi() {
        connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
        connectButton.setProgress(100);
        connectButton.setText(getString(R.string.connected));
        speedMeterLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setTitle("VPN Turkmenistan");



        speedMeterLayout = findViewById(R.id.speedMeterLayout);
        uploadText = findViewById(R.id.textUpload);
        downloadText = findViewById(R.id.textDownload);

        connectButton = findViewById(R.id.buttonConnect);
        manualCheckBox = findViewById(R.id.checkBox);
        addressEdit = findViewById(R.id.editText);
        // The field stays hidden until the manual checkbox is ticked.
        addressEdit.setVisibility(View.INVISIBLE);

        connectButton.setOnClickListener(MainActivity.this);
        manualCheckBox.setOnClickListener(MainActivity.this);



        prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // On the first launch the three server addresses are seeded. commit writes them
        // synchronously, so getRandomRemote can already read them on the first tap.
        boolean hasVisitedBefore = prefs.getBoolean("hasVisited", false);
        if (!hasVisitedBefore) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("hasVisited", true);
            prefsEditor.putString("server1", "203.0.113.1");
            prefsEditor.putString("server2", "203.0.113.2");
            prefsEditor.putString("server3", "203.0.113.3");

            prefsEditor.commit();

        }

        String lastServer = "";
        if (prefs != null) {

            lastServer = prefs.getString("serverLast", "0.0.0.0");
        }


        addressEdit.setText(lastServer);


        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Get and init ads
        AdView mAdView = findViewById(R.id.adView);
        // One request object is reused for the banner, the rewarded ad and every interstitial
        // reload.
        final AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // The rewarded ad is loaded only on Wi-Fi. Otherwise rewardedAd stays null and
        // showInterstitial falls back to the interstitial.
        if (isNetworkConnected()) {

            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                    adRequest);

            // The listener only logs events.
            rewardedAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {


                    Log.d("qweqwe", "Video loaded");
                }

                @Override
                public void onRewardedVideoAdOpened() {


                }

                @Override
                public void onRewardedVideoStarted() {


                }

                @Override
                public void onRewardedVideoAdClosed() {
                    Log.d("qweqwe", "Video Closed");

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }

                @Override
                public void onRewardedVideoCompleted() {
                    Log.d("qweqwe", "Video Completed");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {

                    Log.d("qweqwe", "Video Failed");
                }

                @Override
                public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardType) {

                }
            });

        } else {
            Log.d("qweqwe", "Video init false");
            rewardedAd = null;
        }


        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // A new interstitial is requested after one opens, fails to load or closes, so a later tap
        // has one ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("qweqwe", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {

                Log.d("qweqwe", "onAdOpened");
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {

                Log.d("qweqwe", "onAdFailedToLoad");
                interstitialAd.loadAd(adRequest);
                Log.d("qweqwe", i + " Error code!!");

            }

            @Override
            public void onAdLeftApplication() {
                Log.d("qweqwe", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.d("qweqwe", "onAdClosed");
                interstitialAd.loadAd(adRequest);
            }
        });

        // This is the first interstitial load. Until it finishes, isLoaded is false and
        // showInterstitial passes it over.
        interstitialAd.loadAd(adRequest);

    }







    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending auto-disconnect runnables are removed first, so none fires after the activity is
        // gone. disconnectUi then stops the VPN.
        handler.removeCallbacksAndMessages(null);
        disconnectUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bindService call in onResume.
        unbindService(vpnConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity implements both listener interfaces, so the casts choose which x.a overload
        // receives it. onStop makes the matching x.b calls.
        x.a((x.d) MainActivity.this);
        x.a((x.a) MainActivity.this);
        Intent service = new Intent(this, OpenVPNService.class);
        service.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(service, vpnConnection, Context.BIND_AUTO_CREATE);





        isNetworkConnected();

    }

    @Override
    protected void onStop() {
        x.b((x.d) MainActivity.this);
        x.b((x.a) MainActivity.this);
        super.onStop();
    }

    /**
     * Prefers a loaded rewarded ad, then a loaded interstitial. If neither is loaded, nothing is
     * shown, and onClick carries on in every case.
     */
    public void showInterstitial() {

        if (rewardedAd != null) {

            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
                return;
            } else if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return;
            }
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return;

        }
    }

    public void saveLastServer() {
        // Saves the field text when the checkbox is ticked or the field is not empty. An empty
        // field with the checkbox off therefore keeps the previous serverLast, which
        // VPNStartWidget reads for its one-tap connect.
        if (manualCheckBox.isChecked() || !addressEdit.getText().toString().equals("")) {
            String lastServer = addressEdit.getText().toString();
            prefsEditor = prefs.edit();
            prefsEditor.putString("serverLast", lastServer);
            prefsEditor.commit();
        }
    }

    public void scheduleDisconnect() {
        // The check at fire time skips the disconnect if the user has already disconnected. A new
        // connection replaces the timer of the one before.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    disconnectUi();
                    connected = false;
                }

            }
            // disconnect automatically after 30 minutes
        }, 1800000);
    }

    /**
     * Builds the profile text as one remote line followed by every line of the bundled asset, then
     * parses it with b. The parsed profile is named Config, its C and B fields are nulled, and it
     * is passed to the list's a, d and e methods. Any profile already stored as Config is first
     * handed to profileList.e.
     */
    public void addProfile() {
        configText = "";
        s profileList = s.a(this);
        if (profileList.a("Config") != null)
            profileList.e(this, profileList.a("Config"));
        try {

            InputStream is = getAssets().open("my_config_file.ovpn");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            String line = "";

            // With the checkbox ticked and the field empty, only a red hint is shown and
            // configText stays empty, so the asset is parsed without a remote line added here.
            if (manualCheckBox.isChecked()) {
                if (addressEdit.getText().toString().equals("")) {
                    addressEdit.setHint("Введите адрес сервера");
                    addressEdit.setHintTextColor(getResources().getColor(R.color.red));
                } else {
                    configText = getManualRemote();
                    Log.d("qweqwe", configText);
                }

            } else {

                configText = getRandomRemote();
                Log.d("qweqwe", configText);


            }


            // readLine strips line terminators, so each line is re-joined with a newline. For
            // example, lines "client" and "dev tun" become "client\ndev tun\n" after the remote
            // line.
            while ((line = reader.readLine()) != null) {

                configText += line + "\n";

            }
            line = reader.readLine();
            reader.close();
            Log.d("conffff", configText);

            // The assembled text is turned back into a reader for the parser; getBytes uses the
            // platform default charset.
            ByteArrayInputStream bais = new ByteArrayInputStream(configText.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(bais));
            de.blinkt.openvpn.core.b cp = new de.blinkt.openvpn.core.b();
            cp.a(br);
            de.blinkt.openvpn.a vp = cp.a();
            s vpl = s.a(this);
            // This name is the key that startVpn and the widget use to look the profile up.
            vp.e = "Config";
            vp.C = null;
            vp.B = null;
            vpl.a(vp);
            vpl.d(MainActivity.this, vp);
            vpl.e(MainActivity.this);

        } catch (Exception e) {
            // Any exception, such as a missing asset or a parse failure, is only logged, and
            // onClick still calls startVpn afterwards.
            Log.d("qweqwe", "Exception add profile: " + e.getMessage());

        }

    }


}
