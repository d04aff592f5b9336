/*
 * Feeds a fixed coordinate to the GPS test provider so that location readers on the device see it
 * as the current position. onCreate takes lat and lng from the launching intent's string extras,
 * shows them, and registers and enables a GPS test provider. It then starts a thread that pushes a
 * fix built from those fields each second. onDestroy removes the test provider and ends the
 * process.
 */
package cn.valridor.qi.mocklocation;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    private String TAG = "MockLocation";
    /**
     * Written only in onCreate before the pusher thread starts, then read by that thread on each
     * pass; these defaults are used when the intent has no extras.
     */
    public double lat = 34.227868, lng = 108.954195;
    private LocationManager lm;
    private TextView tip_label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each key falls back to its default on its own, so extras holding only lat "30.5" give
        // lat 30.5 and lng 108.954195.
        Bundle bundle=this.getIntent().getExtras();
        if (bundle != null) {
            // Parsing stops at a non-number, which is logged; the defaults stay.
            try {
                lat = Double.valueOf(bundle.getString("lat","34.227868"));
                lng = Double.valueOf(bundle.getString("lng","108.954195"));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString());
            }
        }

        tip_label = findViewById(R.id.tip_label);
        String label_text = "Set \"lat = " + lat +", lng = "+ lng +"\"";
        tip_label.setText(label_text);
        Log.i(TAG, label_text);

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Null when the device has no GPS provider; the else branch then registers one with fixed
        // capabilities instead of copied ones.
        LocationProvider gpsProvider = lm.getProvider(LocationManager.GPS_PROVIDER);
        if (gpsProvider != null) {
            lm.addTestProvider(gpsProvider.getName(), gpsProvider.requiresNetwork(),
                    gpsProvider.requiresSatellite(), gpsProvider.requiresCell(),
                    gpsProvider.hasMonetaryCost(), gpsProvider.supportsAltitude(),
                    gpsProvider.supportsSpeed(), gpsProvider.supportsBearing(),
                    gpsProvider.getPowerRequirement(), gpsProvider.getAccuracy());
        } else {
            lm.addTestProvider(LocationManager.GPS_PROVIDER,
                    true, true, false, false, true, true, true,
                    Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
        }

        // Enabling and the status call need the test provider registered first, which the branch
        // above always does.
        lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

        lm.setTestProviderStatus(LocationManager.GPS_PROVIDER,
                LocationProvider.AVAILABLE, null, System.currentTimeMillis());

        // Pushes the mock location to the test provider once per second
        new Thread(new Runnable(){
            @Override
            public void run() {
                // One Location named "gps" is reused on every pass, with all fields overwritten
                // before each push.
                Location loc = new Location("gps");
                while (true) {
                    try {
                        loc.setLatitude(lat);
                        loc.setLongitude(lng);
                        loc.setAltitude(30f);
                        loc.setBearing(180f);
                        loc.setSpeed(0.2f);
                        loc.setAccuracy(0.1f);
                        loc.setTime(System.currentTimeMillis());
                        Log.i(TAG, "Set mocklocation as: \"lat = " + lat +", lng = "+ lng +"\"");

                        // elapsedRealtimeNanos only exists from API 17, and location providers
                        // refuse a fix without it as incomplete.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                        }

                        // "gps" is the value of LocationManager.GPS_PROVIDER, so this targets the
                        // provider registered in onCreate.
                        lm.setTestProviderLocation("gps", loc);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        Log.i(TAG, "Quit");
        // Ending the process also stops the pusher thread, whose loop has no exit of its own.
        System.exit(0);
    }
}
