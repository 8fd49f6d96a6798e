package co.ixvolin.includes;

/**
 * App-wide constants and the mutable globals the screens share. The theme colours are hex
 * strings without '#'; they hold valid defaults because a restarted process starts from these
 * values before the theme is loaded again.
 */
public class ConstantData {

	// SQLite store used by DBHelper. Raising DB_VERSION makes DBHelper.onUpgrade run.
	public static final String DBName = "gpsport.db";
	public static final int DB_VERSION = 1;

	// Google Analytics tracking id. Empty disables analytics (VMSplashScreen.googleAnalytic).
	public static final String ANALYTIC_ID = "";

	// Preferences "version". When the stored value differs, VMSplashScreen clears all
	// preferences once and stores this value. Empty: no reset, so a first start keeps the map
	// defaults the splash writes just before this check.
	public static final String App_Clear_Preferrence = "";

	// 1 while the splash screen / the slide menu is in front.
	public static int APP_LOGIN_FLAG = 0;
	public static int APP_ACTIVE_FLAG = 0;

	// Theme colours (the same defaults as VMSplashScreen.setDefaultTheme).
	public static String BG_Title = "E6E8EA";
	public static String PG_Icon_Color = "00FF00";
	public static String H1_Font_Color = "000000";
	public static String Body_Font_Color = "000000";
	public static String Bg_Body_Color = "FFFFFF";
	public static String Bg_SlidBar_Linear_Color = "E6E8EA";

	// Set to 1 by a list screen before it opens the client detail, which then downloads the
	// vehicles; set back to 0 when the vehicle detail pauses.
	public static int Seguimiento_Movil = 0;
	public static int Historicos_Movil = 0;
	public static int Alarmas_Movil = 0;
	public static int Mantenimiento_Movil = 0;
	public static int Generales_Movil = 0;
	public static int Geozonas_Movil = 0;
}
