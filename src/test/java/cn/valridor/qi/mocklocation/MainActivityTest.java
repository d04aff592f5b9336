/*
 * Robolectric tests launch MainActivity with latitude and longitude extras and check its on-screen
 * label and its calls to LocationManager. A Mockito spy replaces the application's location
 * service before each activity is built, so every call the activity makes can be verified. Each
 * test expects a "gps" test provider to be added, enabled and fed repeated fixes. Quitting is
 * tested in a separate JVM, because destroying the activity is expected to end the whole process.
 */
package cn.valridor.qi.mocklocation;

import static android.location.Criteria.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.location.*;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager.ProviderProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set up per test instance, so the spy is installed before any activity in that test fetches
     * the location service.
     */
    LocationManager lm = spyLocation();

    static LocationManager spyLocation() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager spy = spy((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Without this, the activity would get the unspied manager and every verify would fail.
        shadowOf(app).setSystemService(Context.LOCATION_SERVICE, spy);
        return spy;
    }

    static ActivityController<MainActivity> start(String... extras) {
        Intent intent = new Intent();
        // Extras come as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    String label(String... extras) {
        return ((TextView) start(extras).get().findViewById(R.id.tip_label)).getText().toString();
    }

    void verifyFixes(double lat, double lng) {
        verify(lm).setTestProviderEnabled("gps", true);
        // Waits up to 3 s for at least two matching updates, so a single fix is not enough.
        verify(lm, timeout(3000).atLeast(2)).setTestProviderLocation(eq("gps"), argThat(l -> l.getLatitude() == lat
                && l.getLongitude() == lng && l.getAltitude() == 30 && l.getBearing() == 180
                && l.getSpeed() == 0.2f && l.getAccuracy() == 0.1f && l.getElapsedRealtimeNanos() != 0));
    }

    @Test
    public void launch() {
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 17);
        // The activity is expected to copy these registered capabilities into the addTestProvider
        // call checked below.
        shadowOf(lm).setProviderProperties("gps",
                new ProviderProperties(false, true, false, true, false, true, false, POWER_LOW, ACCURACY_COARSE));
        assertEquals("Set \"lat = 31.2304, lng = 121.4737\"", label("lat", "31.2304", "lng", "121.4737"));
        verify(lm).addTestProvider("gps", false, true, false, true, false, true, false, POWER_LOW, ACCURACY_COARSE);
        verify(lm).setTestProviderStatus(eq("gps"), eq(LocationProvider.AVAILABLE), isNull(), anyLong());
        verifyFixes(31.2304, 121.4737);
    }

    @Test
    public void absentExtrasTakeDefaults() {
        // Each coordinate falls back to its own default when its extra is missing, so lat 40.7128
        // keeps the default lng 108.954195.
        assertEquals("Set \"lat = 40.7128, lng = 108.954195\"", label("lat", "40.7128"));
        verifyFixes(40.7128, 108.954195);
        assertEquals("Set \"lat = 34.227868, lng = 121.4737\"", label("lng", "121.4737"));
        assertEquals("Set \"lat = 34.227868, lng = 108.954195\"", label());
        // An unparsable value is treated like a missing one.
        assertEquals("Set \"lat = 34.227868, lng = 108.954195\"", label("lat", "abc"));
    }

    @Test
    public void noGpsProviderTakesFixedCapabilities() {
        shadowOf(lm).removeProvider("gps");
        label();
        // With no existing gps provider, a fixed capability set is expected instead.
        verify(lm).addTestProvider("gps", true, true, false, false, true, true, true, POWER_HIGH, ACCURACY_FINE);
        verifyFixes(34.227868, 108.954195);
    }

    @Test
    public void quitRemovesProviderAndExits() throws Exception {
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Drobolectric.logging=stdout", "org.junit.runner.JUnitCore", Quit.class.getName()).start();
        String out = new String(child.getInputStream().readAllBytes());
        int removed = out.indexOf("removed gps"), quit = out.indexOf("I/MockLocation: Quit");
        // Removal must be printed before the quit log line.
        assertTrue(out, removed >= 0 && removed < quit);
        // Exit code 0 shows the process ended before fail() below could make JUnitCore exit
        // nonzero.
        assertEquals(out, 0, child.waitFor());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Quit {
        @Test
        public void destroy() {
            doAnswer(i -> { System.out.println("removed gps"); return null; })
                    .when(spyLocation()).removeTestProvider("gps");
            start().destroy();
            fail("not ended");
        }
    }
}
