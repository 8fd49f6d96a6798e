package co.ixvolin.gpsport;

/**
 * Constants and small helpers shared by the gpsport screens.
 */
public final class CommonUtilities {

	// GCM sender (project number). There is no GCM here: the push stand-in accepts any value,
	// so this is a placeholder.
	public static final String SENDER_ID = "000000000000";

	/**
	 * base + separator + value when value is not empty, otherwise base unchanged. For example
	 * ("…/detail/42", "/", "7") gives "…/detail/42/7" and ("…/detail/42", "/", "") gives
	 * "…/detail/42".
	 */
	public static String concatIfNotEmpty(String base, String separator, String value) {
		if (value != null && !value.equals("")) {
			return base + separator + value;
		}
		return base;
	}
}
