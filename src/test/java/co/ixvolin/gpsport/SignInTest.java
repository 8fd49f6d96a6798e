package co.ixvolin.gpsport;

import static co.ixvolin.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.ixvolin.TestApp;
import co.ixvolin.database.DBHelper;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void goodCredentialsSaveClientsApplyThemeAndOpenHomeMap() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");

        Cursor clients = new DBHelper(app()).getClientList(101, "");
        assertEquals(2, clients.getCount());
        clients.close();
        assertEquals("101", Utils.getPreferenceData(app(), "CodUserInc"));
        assertEquals("1", Utils.getPreferenceData(app(), "MapType"));
        assertEquals("1E88E5", Utils.getPreferenceData(app(), "TBB"));
        assertEquals("1565C0", ConstantData.BG_Title);
        assertTrue(TestApp.shown(main) instanceof InicioOSM);
    }

    @Test
    public void emptyFieldsSetErrorsAndSendNothing() {
        TestApp.device(4.65, -74.08);
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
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
        assertTrue(TestApp.idleUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Usuario o contraseña incorrectos", error.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void savedCredentialsSignInByThemselves() {
        TestApp.signIn("lucia", "lucia2026");
        VMSplashScreen again = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        Intent next = TestApp.nextStarted(again, 10000);
        assertNotNull(next);
        assertEquals(VMSlideMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noLocationProviderShowsTheGpsDialog() {
        TestApp.device(4.65, -74.08);
        TestApp.noGps();
        Robolectric.buildActivity(VMSplashScreen.class).setup();
        assertTrue(TestApp.dialogShows(app().getString(R.string.GPS_Title)));
        assertFalse(ShadowDialog.getLatestDialog() == null);
    }
}
