package co.ixvolin.includes;

/**
 * URL prefixes of the tracking server. Every URL is built on one base URL, which the system
 * property "ixvolin.server" can point elsewhere (by default the server on this machine).
 * Callers append the path segments themselves. iUrl is replaced by the Home response.
 */
public class WebServices {

	public static final String BASE = System.getProperty("ixvolin.server", "http://127.0.0.1:8765/");

	public static String Login_URL = BASE + "login";
	public static String Theme_URL = BASE + "theme/";
	public static String Logout = BASE + "logout/";
	public static String Logo_URL = BASE + "logo/";
	public static String Home_URL = BASE + "home/";
	public static String iUrl = BASE + "icons/";
	public static String Vehicle_Segu_Movil_Detials = BASE + "vehicle/detail/";
	public static String Vehicle_Segu_SolicitarUbicacion = BASE + "vehicle/locate/";
	public static String Vehicle_Segu_Movil_Near_By = BASE + "vehicle/nearby/";
	// + CodUserInc + "/" + movilId + "/" + command
	public static String Vehicle_Segu_EnviarComando = BASE + "vehicle/command/";
	public static String Vehicle_List_URL = BASE + "vehicles/";
	public static String HistoricoVehiculo = BASE + "history/route/";
	public static String HistoricoAnimado = BASE + "history/animation/";
	public static String DetalleHistoricoVehiculo = BASE + "history/point/";
	public static String Medidores_URL = BASE + "meters/";
	public static String Permanecer_URL = BASE + "geofences/stays/";
	public static String Alarmas_URL = BASE + "alarms/";
	public static String Mantenimiento_URL = BASE + "maintenance/";
	public static String Mantenimiento_Detail_URL = BASE + "maintenance/register/";
	public static String Notification_URL = BASE + "notifications/";
	public static String Help_URL = BASE + "help/";
	// Push registration (ServerUtilities.register): + CodUserInc + "/" + regId + "/" + lat + "/" + lng
	public static String Register_URL = BASE + "register/";
}
