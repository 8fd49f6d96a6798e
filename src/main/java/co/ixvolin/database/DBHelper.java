/*
 * Keeps a local SQLite cache of users, clients, vehicles, positions and report rows, built on
 * Android's SQLiteOpenHelper. The helper creates eleven tables from the sql_stmt strings in
 * onCreate and rebuilds them in onUpgrade when ConstantData.DB_VERSION rises. Writers come in two
 * kinds: five save methods upsert by looking up a key and then inserting or updating, and the
 * other five only append. Readers either return one string or return an open Cursor that the
 * caller must close. Apart from deleteTipovehiculo, each delete method empties one whole table.
 */
package co.ixvolin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.ixvolin.includes.ConstantData;

public class DBHelper extends SQLiteOpenHelper {

	Context _context;
	
	/**
	 * The file name comes from ConstantData; changing it makes the helper open a separate, empty
	 * database file rather than renaming the existing one.
	 */
	private static final String DATABASE_NAME = ConstantData.DBName;
	/**
	 * Shared handle used by the update and delete paths; each of them overwrites it with
	 * getWritableDatabase() before use and closes it afterward.
	 */
	SQLiteDatabase database;
	
	/**
	 * Public table names, used both in the SQL built here and by callers; they must match the
	 * names written literally in the create and drop statements.
	 */
	public static final String Cust_Client_Master = "Cust_Client_Master";
	public static final String Client_Movil = "Client_Movil";
	public static final String Vehicle_Location = "Vehicle_Location";
	public static final String HistoricoVehiculo = "HistoricoVehiculo";
	public static final String Geozonas_M_Report = "Geozonas_M_Report";
	public static final String AlarmasVehiculo = "AlarmasVehiculo";
	public static final String Tipovehiculo = "Tipovehiculo";
	public static final String MantenimientoVehiculo = "MantenimientoVehiculo";
	public static final String SegiPopupDtl = "SegiPopupDtl";
	public static final String General_Setting = "General_Setting";
	public static final String Cust_Master = "Cust_Master";
	
	/**
	 * Create statements run in order by onCreate. "if not exists" lets a statement run against a
	 * database that already has the table without failing. No column has a primary key or unique
	 * constraint, so only the save methods' lookup-before-insert keeps keyed rows unique.
	 */
	String sql_stmt1 = "create table if not exists General_Setting " +
			"(srno " +
			"integer)";
	
	String sql_stmt2 = "create table if not exists Cust_Master " +
			"(CodUserInc " +
			"integer, " +
			"TipoUser " +
			"integer, " +
			"Nombre " +
			"text, " +
			"Usuario " +
			"text, " +
			"codUser " +
			"text)";
	
	String sql_stmt3 = 	"create table if not exists Cust_Client_Master " +
						"(CodUserInc " + 
						"integer, " +
						"CodClienteInc " +
						"integer, " +
						"NombreCliente " +
						"text, " +
						"kml " +
						"text)";
	
	/**
	 * Coordinates and heading are stored as text, so any numeric use must parse them after
	 * reading.
	 */
	String sql_stmt4 = "create table if not exists Vehicle_Location " +
			"(ID " +
			"integer, " +
			"Placa " +
			"text, " +
			"Tipovehiculo " +
			"text, " +
			"Latitud " +
			"text, " +
			"Longitud " +
			"text, " +
			"Sentido " +
			"text)";
	
	/**
	 * Rows here are identified by the pair CodClienteInc and ID, which saveClientMovil uses as its
	 * key.
	 */
	String sql_stmt5 = "create table if not exists Client_Movil " +
			"(CodClienteInc " +
			"integer, " +
			"ID " +
			"integer, " +
			"Pl " +
			"text, " +
			"NI " +
			"text, " +
			"FhE " +
			"text, " +
			"Col " +
			"text, " +
			"Info " +
			"text)";
	
	String sql_stmt6 = "create table if not exists Geozonas_M_Report " +
			"(ID " +
			"integer, " +
			"NombreGeozona " +
			"text, " +
			"FHEntrada " +
			"text, " +
			"FHSalida " +
			"text, " +
			"Segundos " +
			"text)";
	
	String sql_stmt7 = "create table if not exists HistoricoVehiculo " +
			"(TV " +
			"text, " +
			"Pl " +
			"text, " +
			"fec " +
			"text, " +
			"TID " +
			"integer, " +
			"Lat " +
			"text, " +
			"Lng " +
			"text, " +
			"Snt " +
			"text, " +
			"hrs " +
			"text)";
	
	String sql_stmt8 = "create table if not exists Tipovehiculo " +
			"(vehiculoname " +
			"text, " +
			"tptype " +
			"text)";
	
	String sql_stmt9 = "create table if not exists AlarmasVehiculo " +
			"(ID " +
			"integer, " +
			"Info " +
			"text, " +
			"Data " +
			"text, " +
			"Lat " +
			"text, " +
			"Lng " +
			"text, " +
			"NE " +
			"text, " +
			"FHS " +
			"text, " +
			"FHE " +
			"text)";
	
	String sql_stmt10 = "create table if not exists MantenimientoVehiculo " +
			"(ID " +
			"integer, " +
			"RID " +
			"text, " +
			"desc " +
			"text, " +
			"ley " +
			"text, " +
			"odo " +
			"text, " +
			"fec " +
			"text)";
	
	/**
	 * Rows are looked up by MarkerID in getSegiPopupDtl; nothing stops several rows sharing one
	 * MarkerID.
	 */
	String sql_stmt11 = "create table if not exists SegiPopupDtl" +
			"(MarkerID " +
			"text, " +
			"FdE " +
			"text, " +
			"FdS " +
			"text, " +
			"Lt " +
			"text, " +
			"Lg " +
			"text, " +
			"Vel " +
			"text, " +
			"Std " +
			"text, " +
			"Info " +
			"text, " +
			"Zona " +
			"text, " +
			"Pl " +
			"text, " +
			"NI " +
			"text, " +
			"TV " +
			"text, " +
			"Cond " +
			"text, " +
			"NEv " +
			"text)";
	
	/**
	 * A null cursor factory selects the default one. The database file isn't opened here but on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, ConstantData.DB_VERSION);
		_context = context;
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the database file doesn't exist yet; the order of the
	 * statements doesn't matter because no table references another.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {		
		db.execSQL(sql_stmt1);
		db.execSQL(sql_stmt2);
		db.execSQL(sql_stmt3);
		db.execSQL(sql_stmt4);
		db.execSQL(sql_stmt5);
		db.execSQL(sql_stmt6);
		db.execSQL(sql_stmt7);
		db.execSQL(sql_stmt8);
		db.execSQL(sql_stmt9);
		db.execSQL(sql_stmt10);
		db.execSQL(sql_stmt11);
	}

	/**
	 * Runs when the stored version is lower than ConstantData.DB_VERSION. Each table is dropped
	 * and onCreate is then called to recreate them, so all cached rows are lost on a version
	 * change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		db.execSQL("DROP TABLE IF EXISTS General_Setting; " + sql_stmt1);
		db.execSQL("DROP TABLE IF EXISTS Cust_Master; " + sql_stmt2);
		db.execSQL("DROP TABLE IF EXISTS Cust_Client_Master; " + sql_stmt3);
		db.execSQL("DROP TABLE IF EXISTS Vehicle_Location; " + sql_stmt4);
		db.execSQL("DROP TABLE IF EXISTS Client_Movil; " + sql_stmt5);
		db.execSQL("DROP TABLE IF EXISTS Geozonas_M_Report; " + sql_stmt6);
		db.execSQL("DROP TABLE IF EXISTS HistoricoVehiculo; " + sql_stmt7);
		db.execSQL("DROP TABLE IF EXISTS Tipovehiculo; " + sql_stmt8);
		db.execSQL("DROP TABLE IF EXISTS AlarmasVehiculo; " + sql_stmt9);
		db.execSQL("DROP TABLE IF EXISTS MantenimientoVehiculo; " + sql_stmt10);
		db.execSQL("DROP TABLE IF EXISTS SegiPopupDtl; " + sql_stmt11);
		
		onCreate(db);
	}	
			
	/**
	 * Upserts the type for a vehicle name. A bound-parameter lookup counts existing rows; zero
	 * inserts, otherwise an UPDATE rewrites every row with that name. Saving ("bus", "2") and then
	 * ("bus", "3") leaves one row with tptype "3". A null tptype is accepted on the insert path,
	 * but replaceAll throws NullPointerException on the update path.
	 */
	public void saveTipovehiculo (String vehiculoname, String tptype){
		ContentValues values = new ContentValues();
		values.put("vehiculoname",vehiculoname);
		values.put("tptype",tptype);
		
		String selectQuery = "Select * from "+ Tipovehiculo + " Where vehiculoname = ?";
	    SQLiteDatabase db1 = this.getReadableDatabase();
	    Cursor cursor1 = db1.rawQuery(selectQuery, new String[] { vehiculoname });

		if (cursor1.getCount() == 0){
			SQLiteDatabase db2 = this.getWritableDatabase();
			db2.insert(Tipovehiculo, null, values);
		} else {
			database = getWritableDatabase();
			// Single quotes are doubled so a value stays inside its SQL string literal, e.g. 4x4's
			// becomes 4x4''s.
			String sql_upt = "update "+ Tipovehiculo + " set " + " vehiculoname ='" + vehiculoname.replaceAll("'", "''")+ "', "+
				"tptype ='" + tptype.replaceAll("'", "''")+"' "+
			     "Where vehiculoname = '" +vehiculoname.replaceAll("'", "''")+"'";
			database.execSQL(sql_upt);
			database.close(); 
		}	
		// The cursor is only used for its count, so it is closed after the write in either branch.
		cursor1.close();
	}
	
	/**
	 * Same lookup-then-insert-or-update pattern, keyed on CodUserInc. The key is written as a
	 * quoted literal; the INTEGER column's affinity converts '7' to 7 before comparing, so the
	 * lookup still matches a stored 7.
	 */
	public void saveCustomerDetail (Integer codUserInc, Integer tipoUsuario, String nombre, String usuario, String codUser) {
		ContentValues values = new ContentValues();
		values.put("CodUserInc", codUserInc);
		values.put("TipoUser", tipoUsuario);
		values.put("Nombre", nombre);
		values.put("Usuario", usuario);
		values.put("codUser", codUser);
	
		String selectQuery = "Select * from "+ Cust_Master + " Where CodUserInc = '" + codUserInc + "'";
	    SQLiteDatabase db1 = this.getReadableDatabase();
	    Cursor cursor1 = db1.rawQuery(selectQuery, null);

		if (cursor1.getCount() == 0){
			SQLiteDatabase db2 = this.getWritableDatabase();
			db2.insert(Cust_Master, null, values);
		} else {
			database = getWritableDatabase();
			// CodUserInc is set to its own value, so the key never changes. Nombre, Usuario and
			// codUser must be non-null here or replaceAll throws.
			String sql_upt = "update "+ Cust_Master + " set " + "CodUserInc ='" + codUserInc + "', "+
		     "TipoUser ='" + tipoUsuario + "', "+
		     "Nombre ='" + nombre.replaceAll("'", "''") + "', "+
		     "Usuario ='" + usuario.replaceAll("'", "''")+ "', "+
		     "codUser ='" + codUser.replaceAll("'", "''")+"' "+
		     "Where CodUserInc = '" + codUserInc + "'";
			database.execSQL(sql_upt);
			database.close(); 
		}	
		cursor1.close();
	} 

	/**
	 * Upsert keyed only on CodClienteInc. Saving client 40 first under user 1 and then under user
	 * 2 updates the one row to CodUserInc 2 instead of adding a second row.
	 */
	public void saveCustomerClients (Integer codUserInc, Integer codClienteInc, String nombreCliente, String kml) {
		ContentValues values = new ContentValues();
		values.put("CodUserInc", codUserInc);
		values.put("CodClienteInc", codClienteInc);
		values.put("NombreCliente", nombreCliente);
		values.put("kml", kml);
		
		String selectQuery = "Select * from "+ Cust_Client_Master + " Where CodClienteInc = '" + codClienteInc + "'";

	    SQLiteDatabase db1 = this.getReadableDatabase();
	    Cursor cursor1 = db1.rawQuery(selectQuery, null);

		if (cursor1.getCount() == 0){
			SQLiteDatabase db2 = this.getWritableDatabase();
			db2.insert(Cust_Client_Master, null, values);
		} else {
			database = getWritableDatabase();	
			String sql_upt = "update "+ Cust_Client_Master + " set " + "CodUserInc ='" + codUserInc + "', "+
		     "CodClienteInc ='" + codClienteInc + "', "+
		     "NombreCliente ='" + nombreCliente.replaceAll("'", "''") + "', "+
		     "kml ='" + kml.replaceAll("'", "''")+"' "+
		     "Where CodClienteInc = '" + codClienteInc + "'";
			database.execSQL(sql_upt);
			database.close(); 			
		}
		cursor1.close();		
	}	


	/**
	 * Upsert keyed on ID, so each vehicle keeps only its latest position. Saving ID 12 twice
	 * overwrites the first coordinates. A null ID makes the lookup compare against the literal
	 * 'null'.
	 */
	public void saveVehicleLocation (Integer ID, String Placa, String Tipovehiculo, String Latitud, String Longitud, String Sentido ) {
		ContentValues values = new ContentValues();
		values.put("ID", ID);
		values.put("Placa", Placa);
		values.put("Tipovehiculo", Tipovehiculo);
		values.put("Latitud", Latitud);
		values.put("Longitud", Longitud);
		values.put("Sentido", Sentido);
	
		String selectQuery = "Select * from "+ Vehicle_Location + " Where ID = '" + ID + "'";
		SQLiteDatabase db1 = this.getReadableDatabase();
		Cursor cursor1 = db1.rawQuery(selectQuery, null);
		
		if (cursor1.getCount() == 0){
			SQLiteDatabase db2 = this.getWritableDatabase();
			db2.insert(Vehicle_Location, null, values);
		} else {
			database = getWritableDatabase();
			String sql_upt = "update "+ Vehicle_Location + 
					" set " + "ID ='" + ID + "', "+
					"Placa ='" + Placa.replaceAll("'", "''") + "', "+
					"Tipovehiculo ='" + Tipovehiculo.replaceAll("'", "''") + "', "+
					"Latitud ='" + Latitud.replaceAll("'", "''")+ "', "+
					"Longitud ='" + Longitud.replaceAll("'", "''")+ "', "+
					"Sentido ='" + Sentido.replaceAll("'", "''")+ "' "+
					"Where ID = '" + ID + "'";
			database.execSQL(sql_upt);
			database.close(); 
		}
		cursor1.close();
	}
	
	/**
	 * Upsert keyed on the pair (CodClienteInc, ID). The same vehicle ID under clients 3 and 5
	 * gives two rows, while saving (3, 12) again updates the existing row.
	 */
	public void saveClientMovil (Integer CodClienteInc, Integer ID, String Pl, String NI, String FhE, String Col, String Info) {
		ContentValues values = new ContentValues();
		values.put("CodClienteInc", CodClienteInc);
		values.put("ID", ID);
		values.put("Pl", Pl);
		values.put("NI", NI);
		values.put("FhE", FhE);
		values.put("Col", Col);
		values.put("Info", Info);
	
		String selectQuery = "Select * from "+ Client_Movil + " Where CodClienteInc = '" + CodClienteInc + "' AND ID = '" + ID + "'";
		SQLiteDatabase db1 = this.getReadableDatabase();
		Cursor cursor1 = db1.rawQuery(selectQuery, null);
		
		if (cursor1.getCount() == 0){
			SQLiteDatabase db2 = this.getWritableDatabase();
			db2.insert(Client_Movil, null, values);
		} else {
			database = getWritableDatabase();
			String sql_upt = "update "+ Client_Movil + " set " + "CodClienteInc ='" + CodClienteInc + "', "+
		     	"ID ='" + ID + "', "+
		     	"Pl ='" + Pl.replaceAll("'", "''") + "', "+
		     	"NI ='" + NI.replaceAll("'", "''")+ "', "+
		     	"FhE ='" + FhE.replaceAll("'", "''")+ "', "+
		     	"Col ='" + Col.replaceAll("'", "''")+ "', "+
		     	"Info ='" + Info.replaceAll("'", "''")+ "' "+
		     	"Where CodClienteInc = '" + CodClienteInc + "' AND ID = '" + ID + "'";
			database.execSQL(sql_upt);
			database.close(); 
		}
		cursor1.close();
	}

	
	/**
	 * Append-only, with no lookup, so saving the same entry twice stores two rows until
	 * deleteGeozonasMovilReport empties the table. A numeric ID string is converted by the INTEGER
	 * column's affinity.
	 */
	public void saveGeozonasMovilReport (String ID, String NombreGeozona, String FHEntrada, String FHSalida, String Segundos ) {
		ContentValues values = new ContentValues();
		values.put("ID", ID);
		values.put("NombreGeozona", NombreGeozona);
		values.put("FHEntrada", FHEntrada);
		values.put("FHSalida", FHSalida);
		values.put("Segundos", Segundos);
		
		SQLiteDatabase db2 = this.getWritableDatabase();
		db2.insert(Geozonas_M_Report, null, values);
	}
	
	/**
	 * Append-only like the other report writers. ContentValues is keyed by column name, so the
	 * order in which FHS and FHE are put has no effect.
	 */
	public void saveAlarmasVehiculo (String ID, String Info, String Data, String Lat, String Lng, String NE, String FHE, String FHS ) {
		ContentValues values = new ContentValues();
		values.put("ID", ID);
		values.put("Info", Info);
		values.put("Data", Data);
		values.put("Lat", Lat);
		values.put("Lng", Lng);
		values.put("NE", NE);
		values.put("FHS", FHS);
		values.put("FHE", FHE);

		SQLiteDatabase db2 = this.getWritableDatabase();
		db2.insert(AlarmasVehiculo, null, values);
	
	}
	
	/**
	 * Append-only; rows accumulate until deleteMantVehiculo clears the table.
	 */
	public void saveMantVehiculo (String ID, String RID, String desc, String ley, String odo, String fec ) {
		ContentValues values = new ContentValues();
		values.put("ID", ID);
		values.put("RID", RID);
		values.put("desc", desc);
		values.put("ley", ley);
		values.put("odo", odo);
		values.put("fec", fec);

		SQLiteDatabase db2 = this.getWritableDatabase();
		db2.insert(MantenimientoVehiculo, null, values);
	
	}
	
	/**
	 * Append-only, one row per history point. getHistoricoVehiculo has no ORDER BY, so the read
	 * order is whatever SQLite returns.
	 */
	public void saveHistoricoVehiculo (String TV, String Pl, String fec, String TID, String Lat, String Lng, String Snt, String hrs) {
		ContentValues values = new ContentValues();
		values.put("TV", TV);
		values.put("Pl", Pl);
		values.put("fec", fec);
		values.put("TID",TID);
		values.put("Lat", Lat);
		values.put("Lng", Lng);
		values.put("Snt", Snt);
		values.put("hrs", hrs);

		SQLiteDatabase db2 = this.getWritableDatabase();
		db2.insert(HistoricoVehiculo, null, values);
	}
	
	
	/**
	 * Appends one popup detail row per call; repeated calls with one MarkerID add more rows, and
	 * getSegiPopupDtl returns all of them.
	 */
	public void saveSegiPopupDtl (String MarkerID, String FdE, String FdS, String Lt, String Lg, String Vel, String Std, String Info, String Zona, String Pl, String NI, String TV, String Cond, String NEv ) {
		ContentValues values = new ContentValues();
		values.put("MarkerID", MarkerID);
		values.put("FdE", FdE);
		values.put("FdS", FdS);
		values.put("Lt", Lt);
		values.put("Lg", Lg);
		values.put("Vel", Vel);
		values.put("Std", Std);
		values.put("Info", Info);
		values.put("Zona", Zona);
		values.put("Pl", Pl);
		values.put("NI", NI);
		values.put("TV", TV);
		values.put("Cond", Cond);
		values.put("NEv", NEv);

		SQLiteDatabase db2 = this.getWritableDatabase();
		db2.insert(SegiPopupDtl, null, values);
	
	}
		
	/**
	 * Reads every matching row and keeps the last tptype seen, so with duplicate names the last
	 * row in scan order wins. Returns "" when no row matches, and null if the stored tptype is
	 * NULL.
	 */
	public String getTipovehiculoType(String vehiculoname){
		String temptp = "";
        
        String selectedQuery = "Select tptype " +
        "FROM "+DBHelper.Tipovehiculo+" Where "+
        "vehiculoname = ?"; 

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectedQuery, new String[] { vehiculoname });
     
        if (c.moveToFirst()){
            do{
                temptp = c.getString(0);
            }while(c.moveToNext());
        }
        
        c.close();
		return temptp;
	}
	
	/**
	 * Returns 1 when at least one row has this name and 0 otherwise; the loop sets the same flag
	 * for each row, so the number of rows doesn't change the result.
	 */
	public int checkTipovehiculo (String vehiculoname){
		int tpcheck = 0;
		
		String selectQuery = "Select vehiculoname " +
		"FROM "+ Tipovehiculo+" Where "+
		"vehiculoname = ?"; 
		
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { vehiculoname });
		
			if (cursor.moveToFirst()){
				do{
					tpcheck = 1;
				}while(cursor.moveToNext());
			} else {
				tpcheck = 0;
			}
			cursor.close();
			return tpcheck;
	}
		
	/**
	 * The bound argument deletes every row with exactly this name; a name with no rows deletes
	 * nothing.
	 */
	public void deleteTipovehiculo (String vehiculoname){
		database = getWritableDatabase();
		String sql_del = "Delete from "+
		Tipovehiculo+" " +
		"Where vehiculoname = ?";
		database.execSQL(sql_del, new Object[] { vehiculoname });
		database.close(); 
	}
	
	/**
	 * Returns an open cursor over the user's clients, which the caller must close. NombreCliente
	 * must be non-null: an empty string skips the name filter, otherwise it becomes a substring
	 * match, e.g. "nor" binds "%nor%". SQLite's LIKE ignores case for ASCII letters.
	 */
	public Cursor getClientList(Integer CodUserInc, String NombreCliente){
        String selectQuery = "Select CodClienteInc, NombreCliente " +
	        "FROM "+Cust_Client_Master+" Where "+
	        "CodUserInc = "+CodUserInc; 
	        String[] args = null;
	        // When this branch is skipped, args stays null, which rawQuery accepts for a query
	        // with no placeholders.
	        if (! NombreCliente.equals("")) {
				selectQuery = selectQuery +
				" AND NombreCliente like ?"; 
				args = new String[] { "%" + NombreCliente + "%" };
	        }
	        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, args);

		return c;
	}
	
	/**
	 * Returns the kml of the last matching row, or "" when the client isn't cached. The id is
	 * bound as text and matched through the column's integer affinity.
	 */
	public String getClientKMLByID (String CodClienteInc){
		String kml = "";

		String Query = "Select kml "+
		"From "+ Cust_Client_Master +" " +
		"Where CodClienteInc = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(Query, new String[] { CodClienteInc });
		
		if (c.moveToFirst()){
			do{
				kml = c.getString(0);
			}while(c.moveToNext());
		}
		
		c.close();
		return kml;		
	}
	
	/**
	 * Any ID above zero limits the result to that vehicle; zero or a negative ID returns every
	 * row. A null ID throws NullPointerException when unboxed for the comparison. The caller
	 * closes the cursor.
	 */
	public Cursor getVehicleLocList(Integer ID){
		String selectQuery="";
        if (ID > 0) {
        	selectQuery = "Select * " +
	        "FROM "+Vehicle_Location+" Where "+
	        "ID = '"+ID+"'"; 
        } else {
			selectQuery = "Select * " +
            "FROM "+Vehicle_Location; 
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        
		return c;
	}
	
	/**
	 * The client filter always applies and Pl only narrows within it; Pl must be non-null. The
	 * caller closes the returned cursor.
	 */
	public Cursor getMovilByClientID (Integer CodClienteInc, String Pl){
		String selQuery =  "Select * " +
		"FROM "+ Client_Movil + " Where "+ 
		"CodClienteInc = '"+ CodClienteInc +"'";
        String[] args = null;
        
        // Filter matches either the plate or the internal number
        if (! Pl.equals("")) {
        	selQuery = selQuery +
			" AND ( Pl like ?" +
			" OR NI like ?)"; 
        	// The same pattern is bound once per placeholder, so "12" gives two "%12%" arguments.
        	args = new String[] { "%" + Pl + "%", "%" + Pl + "%" };
        }
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery(selQuery, args);
	  
		return cur;
	}
	
	/**
	 * Returns every stored row with no filter; the caller must close the cursor.
	 */
	public Cursor getGeozonasMReport(){
		  String selQuery =  "Select * " +
	        "FROM "+ Geozonas_M_Report; 
			  SQLiteDatabase db = this.getReadableDatabase();
			  Cursor cur = db.rawQuery(selQuery, null);
	        
			  return cur;
	}
	
	
	/**
	 * Unfiltered cursor over all history rows; the caller must close it.
	 */
	public Cursor getHistoricoVehiculo(){
		String selQuery =  "Select * " +
		"FROM "+ HistoricoVehiculo; 
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery(selQuery, null);
		
		return cur;
	}
	
	/**
	 * Unfiltered cursor over all stored alarms; the caller must close it.
	 */
	public Cursor getAlarmasMReport(){
		  String selQuery =  "Select * " +
	        "FROM "+ AlarmasVehiculo; 
		  SQLiteDatabase db = this.getReadableDatabase();
		  Cursor cur = db.rawQuery(selQuery, null);
	        
		  return cur;
	}
	
	/**
	 * Unfiltered cursor over all maintenance rows; the caller must close it.
	 */
	public Cursor getMantMReport(){
		  String selQuery =  "Select * " +
	        "FROM "+ MantenimientoVehiculo; 
		  SQLiteDatabase db = this.getReadableDatabase();
		  Cursor cur = db.rawQuery(selQuery, null);
	        
		  return cur;
	}
	
	/**
	 * Bound lookup returning every row for one marker, possibly several; the caller closes the
	 * cursor.
	 */
	public Cursor getSegiPopupDtl(String MarkerID){
		  String selQuery =  "Select * " +
	        "FROM "+ SegiPopupDtl+ " Where "+
	        "MarkerID = ?";  
		  SQLiteDatabase db = this.getReadableDatabase();
		  Cursor cur = db.rawQuery(selQuery, new String[] { MarkerID });
	        
		  return cur;
	}
	
	/**
	 * Removes every row but keeps the table, so later saveCustomerClients calls take their insert
	 * branch again.
	 */
	public void deleteCustClientMaster(){
        database = getWritableDatabase();  
        String sql_del = "Delete from "+
        Cust_Client_Master;
        database.execSQL(sql_del);
        database.close(); 
	}
	
	/**
	 * Empties Client_Movil; afterwards saveClientMovil inserts for every key, since its lookups
	 * find nothing.
	 */
	public void deleteClientMovil(){
        database = getWritableDatabase();  
        String sql_del = "Delete from "+
        Client_Movil;
        database.execSQL(sql_del);
        database.close(); 
	}


	
	/**
	 * Empties Vehicle_Location; getVehicleLocList then returns an empty cursor for any ID.
	 */
	public void deleteVehicleLocList(){
        database = getWritableDatabase();
        String sql_del = "Delete from "+
        Vehicle_Location;
        database.execSQL(sql_del);
        database.close();
	}
		
	/**
	 * Clears the append-only geozone report, the only way rows written by saveGeozonasMovilReport
	 * are removed.
	 */
	public void deleteGeozonasMovilReport(){
        database = getWritableDatabase();
        String sql_del = "Delete from "+
        Geozonas_M_Report;
        database.execSQL(sql_del);
        database.close();
	}
	
	/**
	 * Clears all history points written by saveHistoricoVehiculo.
	 */
	public void deleteHistoricoVehiculo(){
        database = getWritableDatabase();
        String sql_del = "Delete from "+
        HistoricoVehiculo;
        database.execSQL(sql_del);
        database.close();
	}
	
	/**
	 * Clears all alarm rows written by saveAlarmasVehiculo.
	 */
	public void deleteAlarmasVehiculo(){
        database = getWritableDatabase();
        String sql_del = "Delete from "+
        AlarmasVehiculo;
        database.execSQL(sql_del);
        database.close();
	}
	
	/**
	 * Clears all maintenance rows written by saveMantVehiculo.
	 */
	public void deleteMantVehiculo(){
        database = getWritableDatabase();
        String sql_del = "Delete from "+
        MantenimientoVehiculo;
        database.execSQL(sql_del);
        database.close();
	}
	
	/**
	 * Clears popup details for every marker at once; no method here deletes the rows for a single
	 * MarkerID.
	 */
	public void deleteSegiPopupDtl(){
        database = getWritableDatabase();  
        String sql_del = "Delete from "+
        SegiPopupDtl;
        database.execSQL(sql_del);
        database.close(); 
	}
}
