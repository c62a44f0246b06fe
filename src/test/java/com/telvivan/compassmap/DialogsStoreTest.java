/*
 * Covers the notes and questions the activity shows in AlertDialogs, and how it handles ads and
 * purchases. Each case sets up its conditions before launch: missing sensors, a removed sensor
 * service, no network, a relaunch or stored purchases. It then reads the latest dialog's message
 * or the next started intent. Answers go through click(), which idles so the listener's work has
 * run. BillingClient's static purchases and history lists decide what the store reports, and
 * AppTest empties them after every case.
 */
package com.telvivan.compassmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogsStoreTest extends AppTest {

    /**
     * Collects the message of every AlertDialog still showing. The gyroscope and network notices
     * can be open together, and dialog() sees only the latest.
     */
    List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null)
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        return messages;
    }

    @Test
    public void noMagnetometerNoteEndsTheApp() {
        launch(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
        assertEquals(context.getString(R.string.no_magnetometer), shadowOf(dialog()).getMessage().toString());
        // No ad view is created when the magnetometer is missing.
        assertNull(activity.adView);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAccelerometerNoteEndsTheApp() {
        launch(Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals(context.getString(R.string.no_accelerometer), shadowOf(dialog()).getMessage().toString());
        // Dismissing the note without pressing a button ends the app too.
        dialog().dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noSensorServiceNoteEndsTheApp() {
        controller = Robolectric.buildActivity(MainActivity.class);
        // The sensor service is removed from the activity's own base context before setup(), so
        // the activity gets no sensor manager while the application still has one.
        Shadow.<ShadowContextImpl>extract(controller.get().getBaseContext()).removeSystemService(Context.SENSOR_SERVICE);
        activity = controller.setup().get();
        assertEquals(context.getString(R.string.no_sensors), shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingGyroscopeAndNetworkAreNotices() {
        // The package manager reports a gyroscope feature while launch offers no gyroscope sensor,
        // and there is no active network. Both notices only inform: closing one leaves the app
        // running with its map.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        assertTrue(messages().contains(context.getString(R.string.no_gyroscope)));
        assertTrue(messages().contains(context.getString(R.string.no_network)));
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.map);
    }

    @Test
    public void doNotShowKeepsTheStartNoteAwayNextTime() {
        launch();
        // The negative answer to the start note is kept, so after destroy and a new launch the
        // count of shown dialogs does not grow.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void finishAsksBeforeClosing() {
        launch();
        String question = context.getString(R.string.do_you_want_to_close);
        // finish() is met with a question first. Declining keeps the activity alive, and a second
        // finish() builds a new dialog rather than reusing the first one.
        activity.finish();
        AlertDialog first = dialog();
        assertEquals(question, shadowOf(first).getMessage().toString());
        click(first, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.finish();
        AlertDialog second = dialog();
        assertNotSame(first, second);
        assertEquals(question, shadowOf(second).getMessage().toString());
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShowsOrienteeringImageAndOpensWebSite() {
        launch();
        activity.onInfo(null);
        AlertDialog info = dialog();
        assertEquals(context.getString(R.string.info_title), title(info));
        // Tapping the orienteering view opens another dialog whose view is a ScrollView holding
        // the image.
        info.findViewById(R.id.orienteering).performClick();
        ImageView image = (ImageView) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
        assertEquals(R.drawable.orienteering, shadowOf(image.getDrawable()).getCreatedFromResId());
        info.findViewById(R.id.webSiteButton).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.webSite, web.getDataString());
    }

    @Test
    public void settingsSwitchesTakeEffect() {
        launch();
        fix(location(60.1699, 24.9384, 5));
        boolean imperial = activity.compassView.imperial;
        activity.onSettings(null);
        idle();
        AlertDialog settings = dialog();
        // Clicks the first six settings items in turn; the checks below show their combined
        // effect. The seconds are rounded: 60.1699 gives 10.194 minutes and 11.64 seconds, shown
        // as 60°10'12''. In the same way, 24.9384 gives 56.304 minutes and 18.24 seconds, shown as
        // 24°56'18''.
        for (int item = 0; item < 6; item++)
            shadowOf(settings).clickOnItem(item);
        TextView declination = activity.findViewById(R.id.declination);
        assertTrue(declination.getText().toString(), declination.getText().toString().matches("magn north\ndecl=E \\d+°\\d+'"));
        assertEquals(!imperial, activity.compassView.imperial);
        assertEquals("N 60°10'12''\nE 24°56'18''", activity.coordinatesView.getText().toString());
        assertEquals(0.0f, activity.fingerSpace, 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.rememberBrightScreen);

        // Full brightness turned on while the remember setting is active survives destroy and
        // relaunch, together with keep-screen-on.
        activity.onBrightScreen(null);
        controller.pause().stop().destroy();
        launch();
        assertTrue(activity.brightScreen);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * Opens the menu dialog, clicks one item and returns the intent that item started.
     */
    Intent menu(int item) {
        activity.onMenu(null);
        shadowOf(dialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirIntents() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Registering an activity for the mailto intent lets the feedback item resolve its SENDTO
        // intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        launch();
        // There are seven items while ads show. Item 4 wraps the share intent in a chooser, so the
        // real share intent is read back from EXTRA_INTENT.
        assertEquals(7, context.getResources().getStringArray(R.array.menuitems).length);
        assertEquals("https://policy.maker.example/privacy", menu(0).getDataString());
        assertEquals(activity.webSite, menu(2).getDataString());
        assertEquals("market://search?q=pub:ExampleMaker", menu(3).getDataString());
        Intent share = menu(4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.telvivan.compassmap"));
        Intent feedback = menu(5);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals(activity.email, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://details?id=com.telvivan.compassmap", menu(6).getDataString());

        // With the ad view gone the list has six items, so the web site entry moves from index 2
        // to index 1.
        activity.adView.setVisibility(View.GONE);
        activity.onMenu(null);
        assertEquals(6, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(activity.webSite, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsShowWithoutPurchaseAndSkipAdsBuysNothing() {
        launch();
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertNotNull(activity.adView.request);
        // Picking item 1 adds no purchase, and the ad stays visible.
        menu(1);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertTrue(BillingClient.purchases.isEmpty());
    }

    @Test
    public void cachedSkipAdsPurchaseHidesAds() {
        // A skip-ads purchase that the store already knows hides the ads at launch. The next case
        // shows that a purchase found only in history does the same.
        BillingClient.purchases.add(new Purchase(MainActivity.SKU_SKIP_ADS));
        launch();
        assertEquals(View.GONE, activity.adView.getVisibility());
    }

    @Test
    public void skipAdsPurchaseInHistoryHidesAds() {
        BillingClient.history.add(new Purchase(MainActivity.SKU_SKIP_ADS));
        launch();
        assertEquals(View.GONE, activity.adView.getVisibility());
    }
}
