/*
 * Drives VMSplashScreen's sign-in under Robolectric against the stub server. A successful sign-in
 * saves the user's clients and theme and opens the home map. Empty fields, a wrong password, GPS
 * off and unreachable login or theme URLs each leave the user on the screen with nothing started.
 * Saved credentials make a new splash screen sign in without input. The failure test changes the
 * static WebServices URLs, which every test shares, so it puts them back in finally.
 */
package co.ixvolin.gpsport;

import static co.ixvolin.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import co.ixvolin.TestApp;
import co.ixvolin.database.DBHelper;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.WebServices;
import co.ixvolin.includes.Utils;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void goodCredentialsSaveClientsApplyThemeAndOpenHomeMap() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");

        // The client list for user code 101, with an empty filter, must hold both clients that
        // sign-in stored.
        Cursor clients = new DBHelper(app()).getClientList(101, "");
        assertEquals(2, clients.getCount());
        clients.close();
        assertEquals("101", Utils.getPreferenceData(app(), "CodUserInc"));
        // MapType "1" goes with the OSM home map, matching the InicioOSM check below.
        assertEquals("1", Utils.getPreferenceData(app(), "MapType"));
        // TBB keeps the theme colour as hex without a prefix, while a second colour is copied into
        // the static ConstantData.BG_Title.
        assertEquals("1E88E5", Utils.getPreferenceData(app(), "TBB"));
        assertEquals("1565C0", ConstantData.BG_Title);
        assertTrue(TestApp.shown(main) instanceof InicioOSM);
    }

    @Test
    public void emptyFieldsSetErrorsAndSendNothing() {
        // Each splash test gives the device a position first. With GPS off the screen finishes
        // itself, as the GPS-off test shows.
        TestApp.device(4.65, -74.08);
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        // With both fields empty, the click must flag each field, start no activity and keep the
        // login page showing.
        splash.findViewById(R.id.btnlogin).performClick();
        TestApp.idleFor(300);
        assertNotNull(((EditText) splash.findViewById(R.id.txtphone)).getError());
        assertNotNull(((EditText) splash.findViewById(R.id.txtpwd)).getError());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginpage).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        TestApp.device(4.65, -74.08);
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.txtphone)).setText("transandes");
        ((EditText) splash.findViewById(R.id.txtpwd)).setText("nope");
        splash.findViewById(R.id.btnlogin).performClick();
        TextView error = splash.findViewById(R.id.txterrormsg);
        // The server's rejection arrives asynchronously and must appear in txterrormsg word for
        // word.
        assertTrue(TestApp.idleUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Usuario o contraseña incorrectos", error.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void savedCredentialsSignInByThemselves() {
        TestApp.signIn("lucia", "lucia2026");
        // The sign-in above saved the credentials, so this new splash must start
        // VMSlideMenuActivity by itself within 10000 ms.
        VMSplashScreen again = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        Intent next = TestApp.nextStarted(again, 10000);
        assertNotNull(next);
        assertEquals(VMSlideMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gpsOffClosesTheScreenWithoutSigningInBySavedCredentials() {
        TestApp.signIn("lucia", "lucia2026");
        // GPS goes off after the credentials are saved. The GPS check must come before the
        // automatic sign-in: a toast, the activity finishing, and nothing started within 3000 ms.
        TestApp.noGps();
        VMSplashScreen again = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        assertEquals("Por favor habilite el GPS", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        assertNull(TestApp.nextStarted(again, 3000));
    }

    @Test
    public void recreatedScreenShowsTheLoginFormAgain() {
        TestApp.device(4.65, -74.08);
        // Passing a saved-state Bundle to setup recreates the activity, and that path must show
        // the login form.
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup(new Bundle()).get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginpage).getVisibility());
    }

    @Test
    public void unreachableLoginOrThemeBringsTheFormBackAndStopsTheSound() {
        // TestApp first: loading it points WebServices at the server.
        TestApp.device(4.65, -74.08);
        // Both original URLs are kept so finally can restore them even when an assertion fails.
        // Port 1 on localhost makes the call fail.
        String login = WebServices.Login_URL, theme = WebServices.Theme_URL;
        try {
            WebServices.Login_URL = "http://127.0.0.1:1/login";
            assertFormBack();
            // Login is restored before Theme is broken, so the second round gets past login and
            // fails only at the theme request.
            WebServices.Login_URL = login;
            WebServices.Theme_URL = "http://127.0.0.1:1/theme/";
            VMSplashScreen splash = assertFormBack();
            // After the theme failure, the splash screen's media player must be in the STOPPED
            // state.
            assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(splash.mp).getState());
        } finally {
            WebServices.Login_URL = login;
            WebServices.Theme_URL = theme;
        }
    }

    /** Signs in as transandes on a new splash screen; the failing call must bring the form back. */
    private static VMSplashScreen assertFormBack() {
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.txtphone)).setText("transandes");
        ((EditText) splash.findViewById(R.id.txtpwd)).setText("andes2026");
        splash.findViewById(R.id.btnlogin).performClick();
        // The test waits up to 10000 ms for the login page to return. The splash page must then be
        // hidden and Low_Internet must be the latest toast.
        assertTrue(TestApp.idleUntil(() -> splash.findViewById(R.id.loginpage).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, splash.findViewById(R.id.splashpage).getVisibility());
        assertEquals(app().getString(R.string.Low_Internet), ShadowToast.getTextOfLatestToast());
        // No activity may have been started by the failed attempt.
        assertNull(shadowOf(splash).getNextStartedActivity());
        return splash;
    }
}
