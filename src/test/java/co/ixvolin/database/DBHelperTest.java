/*
 * Checks DBHelper's client, vehicle and vehicle-type tables on Robolectric's application context:
 * saving rows, saving the same id again, and the filtered lookups. The count helper closes each
 * cursor after reading its size, so no query leaves one open.
 */
package co.ixvolin.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queries the client, vehicle and icon lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void clientListBelongsToTheUserAndFiltersBySubstring() {
        db.saveCustomerClients(1, 10, "Juan Pérez", "http://k/1.kml");
        db.saveCustomerClients(1, 11, "Carga Sur", "");
        db.saveCustomerClients(2, 12, "Otro", "");
        assertEquals(2, count(db.getClientList(1, "")));
        // The filter matches part of the name. "an" is found in one of user 1's two client names
        // and not in the other.
        assertEquals(1, count(db.getClientList(1, "an")));
        // A client stored again under another user moves to that user.
        db.saveCustomerClients(2, 10, "Juan Pérez", "http://k/2.kml");
        assertEquals(1, count(db.getClientList(1, "")));
        assertEquals("http://k/2.kml", db.getClientKMLByID("10"));
        // The KML lookup takes the id as a string. An unknown id gives an empty string, not null.
        assertEquals("", db.getClientKMLByID("99"));
    }

    @Test
    public void vehicleSearchMatchesPlateOrNumberWithinTheClient() {
        db.saveClientMovil(10, 1, "ABC123", "Bus 1", "", "00FF00", "");
        db.saveClientMovil(10, 2, "XYZ789", "Bus 2", "", "00FF00", "");
        db.saveClientMovil(11, 1, "ABC123", "Bus 1", "", "00FF00", "");
        db.saveClientMovil(10, 2, "XYZ789", "Camión 2", "", "FF0000", "");
        // Saving vehicle 2 of client 10 again replaced it rather than adding a row. Client 11's
        // copy of ABC123 is not counted.
        assertEquals(2, count(db.getMovilByClientID(10, "")));
        assertEquals(1, count(db.getMovilByClientID(10, "ABC")));
        assertEquals(1, count(db.getMovilByClientID(10, "Camión")));
        // The old name finds nothing and the new one finds the row, so the second save overwrote
        // the fields.
        assertEquals(0, count(db.getMovilByClientID(10, "Bus 2")));
    }

    @Test
    public void vehicleTypesAreKeptOncePerName() {
        assertEquals("", db.getTipovehiculoType("bus"));
        assertEquals(0, db.checkTipovehiculo("bus"));
        db.saveTipovehiculo("bus", "Downloads");
        db.saveTipovehiculo("bus", "Resourcce");
        // A second save under the same name replaces the stored value and still leaves one row.
        assertEquals("Resourcce", db.getTipovehiculoType("bus"));
        assertEquals(1, db.checkTipovehiculo("bus"));
        db.deleteTipovehiculo("bus");
        assertEquals(0, db.checkTipovehiculo("bus"));
    }
}
