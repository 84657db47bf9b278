/*
 * Adds a home-screen widget that starts the VPN with one tap. onUpdate gives every widget instance
 * a click that broadcasts the myOnClickTag action back to this provider. onReceive then rebuilds
 * the Config profile from the bundled asset, headed by the serverLast address that MainActivity
 * saved, and launches LaunchVPN for it. The fields only carry values between calls made within a
 * single onReceive or onUpdate.
 */
package apps.tm.openvpnlibsapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.b;
import de.blinkt.openvpn.core.s;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VPNStartWidget extends AppWidgetProvider {

    RemoteViews remoteViews;


    SharedPreferences prefs;
    String configText, remoteText;

    private String getRemoteFromPrefs(Context appContext) {

        prefs = appContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        String lastServer = "";
        if (prefs != null) {

            lastServer = prefs.getString("serverLast", "0.0.0.0");
        }

        remoteText = "remote " + lastServer + " " + "443" + " " + "tcp" + " " + "\n";
        return remoteText;
    }

    /**
     * Builds an explicit broadcast intent back to this provider. With request code 0 and no flags,
     * every widget instance shares one PendingIntent for a given action.
     */
    protected PendingIntent createPendingIntent(Context context, String apiCall) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(apiCall);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Follows the same steps as MainActivity.addProfile, except that the remote line always comes
     * from serverLast. Any exception is only logged.
     */
    public void loadProfile(Context appContext) {
        configText = "";
        s profileList = s.a(appContext);
        if (profileList.a("Config") != null)
            profileList.e(appContext, profileList.a("Config"));
        try {

            InputStream is = appContext.getAssets().open("my_config_file.ovpn");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            String line = "";


            configText = getRemoteFromPrefs(appContext);


            // Asset lines are re-joined with newlines after the remote line, because readLine
            // strips the terminators.
            while ((line = reader.readLine()) != null) {

                configText += line + "\n";

            }
            line = reader.readLine();
            reader.close();
            Log.d("conffff", configText);

            ByteArrayInputStream bais = new ByteArrayInputStream(configText.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(bais));
            b cp = new b();
            cp.a(br);
            de.blinkt.openvpn.a vp = cp.a();
            s vpl = s.a(appContext);
            vp.e = "Config";
            vp.C = null;
            vp.B = null;
            vpl.a(vp);
            vpl.d(appContext, vp);
            vpl.e(appContext);

        } catch (Exception e) {
            Log.d("qweqwe", "Exception add profile: " + e.getMessage());

        }

    }

    /**
     * Every widget instance gets the same label and the same click intent on its root layout.
     */
    void updateWidget(Context appContext, AppWidgetManager appWidgetManager, int appWidgetId) {

        final String widgetText = appContext.getString(R.string.appwidget_text);
        remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.vpnstart_widget);
        remoteViews.setTextViewText(R.id.appwidget_text, widgetText);
        // attach an on-click listener to the widget
        remoteViews.setOnClickPendingIntent(R.id.rl_widget_main, createPendingIntent(appContext, "myOnClickTag"));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;






        // Loop widget
        for (int i = 0; i < N; i++) {
            // receive appwidget id
            int appWidgetId = appWidgetIds[i];
            // Create a view of our layout
            updateWidget(context, appWidgetManager, appWidgetId);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate.
        // The click action is handled below.
        super.onReceive(context, intent);
        if ("myOnClickTag".equals(intent.getAction())) {
            Toast.makeText(context, "qweqwe", Toast.LENGTH_SHORT).show();
            // The profile is rebuilt before the lookup, so each tap uses the current serverLast. A
            // failure during launch is only logged.
            loadProfile(context);
            try {
                launchVpn(s.a(context).a("Config"), context);
            } catch (Exception e) {
                Log.d("qweqwe", "StartVPN: " + e.getMessage());
            }


        }
    }

    public void launchVpn(de.blinkt.openvpn.a vpnProfile, Context appContext)
    {
        Intent shortcutIntent = new Intent(appContext, LaunchVPN.class);
        shortcutIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile.b().toString());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        // This flag is needed because the context here is not an Activity.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(shortcutIntent);
    }


    // 1- on widget Enabled
    @Override
    public void onEnabled(Context context) {
    }

    // 2- on widget Disabled
    @Override
    public void onDisabled(Context context) {
    }


}
