/*
 * Each test signs in through TestApp, opens a settings page from the drawer and clicks its
 * controls, then checks the saved preferences and what they change: the home, tracking and history
 * map screens, the activity's requested orientation, and the account texts. The private helpers
 * drive the drawer and lists and wait on the main looper, and each one returns only once the new
 * screen is shown, so the steps run in order.
 */
package co.ixvolin.ajustes;

import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.Arrays;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.Inicio;
import co.ixvolin.gpsport.InicioOSM;
import co.ixvolin.gpsport.R;
import co.ixvolin.historicos.HistoricosMovilDetail;
import co.ixvolin.includes.Utils;
import co.ixvolin.seguimient.SeguimentMovilDetail;
import co.ixvolin.slidemenu.VMSlideMenuActivity;
import co.ixvolin.topbar.Account;

/** The settings screens (drawer Ajustes) and the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    // Drawer groups of transandes (Mto "1"): Home 0, Seguimiento 1, Históricos 2, ..., Ajustes 6.
    private static final int HOME = 0, TRACKING = 1, HISTORY = 2, SETTINGS = 6;

    @Test
    public void googleMapWithStyleAndTrafficOpensHomeTrackingAndHistoryOnGoogle() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // Starting from "1" means the Google styles panel is hidden when the page opens, as the
        // next assert checks.
        Utils.savePreferenceData(app(), "MapType", "1");
        View maptype = openSetting(main, R.id.rlmaptype);
        View styles = maptype.findViewById(R.id.llmaptype);
        assertEquals(View.GONE, styles.getVisibility());
        maptype.findViewById(R.id.chkgm).performClick();
        assertEquals(View.VISIBLE, styles.getVisibility());
        maptype.findViewById(R.id.rbmts).performClick();
        maptype.findViewById(R.id.chktrafic).performClick();
        // After the Google, satellite-style and traffic clicks, MapType "2" marks Google,
        // Google_MapType holds the chosen style, and Traffic_View "1" turns traffic on; the home
        // map below must reflect all three.
        assertEquals("2", Utils.getPreferenceData(app(), "MapType"));
        assertEquals("2", Utils.getPreferenceData(app(), "Google_MapType"));
        assertEquals("1", Utils.getPreferenceData(app(), "Traffic_View"));

        Inicio home = (Inicio) drawer(main, HOME);
        GoogleMap map = googleMap(home);
        // The map comes back through getMapAsync and applies the saved style later, so this polls
        // for up to 10 s instead of reading the type once.
        assertTrue(TestApp.idleUntil(() -> map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE, 10000));
        assertTrue(map.isTrafficEnabled());

        drawer(main, TRACKING);
        // Two taps on row 0 reach the tracking detail, and each tap first waits until the shown
        // screen's list has that row.
        tapRow(main, R.id.segilist, 0);
        tapRow(main, R.id.segilist, 0);
        assertTrue(shown(main) instanceof SeguimentMovilDetail);

        drawer(main, HISTORY);
        tapRow(main, R.id.segilist, 0);
        tapRow(main, R.id.histlist, 0);
        // Tapping a history row opens the date and time picker as the latest dialog; its fields
        // are filled as text before OK.
        Dialog pick = ShadowDialog.getLatestDialog();
        ((EditText) pick.findViewById(R.id.editTextDate)).setText("17-12-2026");
        ((EditText) pick.findViewById(R.id.editTextTimeStart)).setText("00:00");
        ((EditText) pick.findViewById(R.id.editTextTimeEnd)).setText("23:59");
        pick.findViewById(R.id.btn_ok_datetime_picker).performClick();
        // The idle lets the detail screen's fragment transaction run before shown() reads the
        // frame.
        TestApp.idleFor(300);
        assertTrue(shown(main) instanceof HistoricosMovilDetail);
    }

    @Test
    public void choosingOsmAgainHidesTheStylesAndOpensHomeOnOsm() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // Starting from Google ("2") means choosing OSM has to switch MapType back to "1" and hide
        // the styles again.
        Utils.savePreferenceData(app(), "MapType", "2");
        View maptype = openSetting(main, R.id.rlmaptype);
        maptype.findViewById(R.id.chkosm).performClick();
        assertEquals("1", Utils.getPreferenceData(app(), "MapType"));
        assertEquals(View.GONE, maptype.findViewById(R.id.llmaptype).getVisibility());
        assertTrue(drawer(main, HOME) instanceof InicioOSM);
    }

    @Test
    public void orientationChoiceTakesEffectAtOnceAndOnTheNextStart() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        View orientation = openSetting(main, R.id.rllblorientation);
        orientation.findViewById(R.id.chkport).performClick();
        assertEquals("1", Utils.getPreferenceData(app(), "Orientation"));
        // The setting is applied to the running activity at once, not only saved.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        orientation.findViewById(R.id.chkland).performClick();
        assertEquals("2", Utils.getPreferenceData(app(), "Orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // A fresh activity built without an intent can only get landscape from the saved
        // Orientation value "2".
        VMSlideMenuActivity again = Robolectric.buildActivity(VMSlideMenuActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
    }

    @Test
    public void accountShowsTheSignedInUsersNameAndUser() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        // The account icon sits in the top bar, so it is looked up from the window's decor view.
        main.getWindow().getDecorView().findViewById(R.id.imgacc).performClick();
        TestApp.idleFor(200);
        assertTrue(shown(main) instanceof Account);
        assertTrue(TestApp.texts(shown(main).getView()).containsAll(Arrays.asList("Lucía Martínez", "lucia")));

        // Lucia's drawer has no maintenance entry, so Ajustes is group 5 rather than SETTINGS (6).
        View account = openSettingAt(main, 5, R.id.rlperfil); // Ajustes (lucia has no maintenance entry)
        assertTrue(TestApp.texts(account).containsAll(Arrays.asList("Lucía Martínez", "lucia")));
    }

    private static Fragment drawer(VMSlideMenuActivity main, int group) {
        ExpandableListView menu = main.findViewById(R.id.slidemenuitems);
        // Collapsing first makes expandGroup open the group again even when an earlier step left
        // it expanded, so the entry's screen is shown anew.
        menu.collapseGroup(group);
        menu.expandGroup(group);
        TestApp.idleFor(300);
        return shown(main);
    }

    private static void tapRow(VMSlideMenuActivity main, int listId, int row) {
        // The one-slot array lets the lambda keep the list it found for the click after the wait.
        ListView[] list = new ListView[1];
        assertTrue(TestApp.idleUntil(() -> (list[0] = shown(main).getView().findViewById(listId)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() > row, 10000));
        // The click passes no row view and uses the position as the id.
        list[0].performItemClick(null, row, row);
        TestApp.idleFor(300);
    }

    private static View openSetting(VMSlideMenuActivity main, int row) {
        return openSettingAt(main, SETTINGS, row);
    }

    private static View openSettingAt(VMSlideMenuActivity main, int group, int row) {
        // Returns the view of the page that replaced the settings list, after an idle so its
        // transaction has run.
        drawer(main, group).getView().findViewById(row).performClick();
        TestApp.idleFor(300);
        return shown(main).getView();
    }

    private static GoogleMap googleMap(Fragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapview))
                .getMapAsync(m -> map[0] = m);
        // The getMapAsync callback only runs while the main looper is idled, so this waits up to 5
        // s and fails the test if no map arrives.
        assertTrue(TestApp.idleUntil(() -> map[0] != null, 5000));
        return map[0];
    }
}
