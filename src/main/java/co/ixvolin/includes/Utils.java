package co.ixvolin.includes;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.UUID;

import co.ixvolin.database.DBHelper;
import co.ixvolin.gpsport.R;

/**
 * Static helpers shared by every screen: the preferences, the text styles, the message and
 * command dialogs, and the vehicle icons.
 */
public class Utils {

	// The one preferences file of the app; every value is a String.
	private static final String PREFS_NAME = "co.ixvolin.gpsport";

	// Action of the "SMS sent" broadcast that VMSlideMenuActivity's receiver toasts.
	private static final String SMS_SENT_ACTION = "co.ixvolin.SMS_SENT_ACTION";

	// The unit that a Bluetooth command asked to pair with; VMSlideMenuActivity gives the PIN to it alone.
	public static String pairingMac = "";

	// Serial Port Profile, the RFCOMM service of the vehicle's Bluetooth unit.
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Total RAM above which getTotalRAM answers true (KML overlays are loaded only then).
	private static final long MIN_RAM_BYTES = 512L * 1024 * 1024;

	// -------------------------------------------------------------------------------------------
	// Preferences

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored value, or "" when the key is absent.
	 */
	public static String getPreferenceData(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void savePreferenceData(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Removes every stored preference (VMSplashScreen calls it when App_Clear_Preferrence
	 * changes).
	 */
	public static void clearPreferrence(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * Forgets the signed-in user. The caller has already reset the login preferences (login_flg,
	 * Sign_Out, user_id, user_pwd) and goes back to the splash screen afterwards. This removes the
	 * user's session preferences and the data cached for that user; the theme, map settings,
	 * device token and downloaded vehicle icons stay.
	 */
	public static void doLogout(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove("CodUserInc");
		editor.remove("TipoUser");
		editor.remove("Nombre");
		editor.remove("Usuario");
		editor.remove("codUser");
		editor.remove("Mto");
		editor.remove("notification");
		editor.remove("notification_flg");
		editor.commit();

		try {
			DBHelper db = new DBHelper(context);
			db.deleteCustClientMaster();
			db.deleteClientMovil();
			db.deleteVehicleLocList();
			db.deleteGeozonasMovilReport();
			db.deleteHistoricoVehiculo();
			db.deleteAlarmasVehiculo();
			db.deleteMantVehiculo();
			db.deleteSegiPopupDtl();
			db.close();
		} catch (Exception e) {
			Log.e("Utils", "doLogout", e);
		}
	}

	// -------------------------------------------------------------------------------------------
	// Text styles. The app ships no font files, so the system typefaces stand in; icon-font
	// glyph letters show as plain bold letters.

	private static int parseColor(String hex, String fallback) {
		try {
			return Color.parseColor("#" + hex);
		} catch (Exception e) {
			return Color.parseColor("#" + fallback);
		}
	}

	public static TextView getFontStyle(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT);
		return textView;
	}

	/** Header text: bold, in the theme's H1 colour. */
	public static TextView getH1Style(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(parseColor(ConstantData.H1_Font_Color, "000000"));
		return textView;
	}

	/** Body text in the theme's body colour. */
	public static TextView getBodyStyle(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT);
		textView.setTextColor(parseColor(ConstantData.Body_Font_Color, "000000"));
		return textView;
	}

	public static TextView getIconFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		return textView;
	}

	public static TextView getHelpIconFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		return textView;
	}

	/** Login error label: red text. */
	public static TextView getErrorStyle(Context context, TextView textView) {
		textView.setTypeface(Typeface.DEFAULT);
		textView.setTextColor(Color.RED);
		return textView;
	}

	/** Report values (a monospaced face stands in for the digital font). */
	public static TextView getDigitalFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.MONOSPACE);
		return textView;
	}

	public static TextView getDigitalFontBold(Context context, TextView textView) {
		textView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		return textView;
	}

	/** Typeface of edit fields, buttons and radio buttons. */
	public static Typeface getInputStyle(Context context) {
		return Typeface.DEFAULT;
	}

	/** Typeface of the icon glyphs on buttons ("s", "t", "u"). */
	public static Typeface getFAStyle(Context context) {
		return Typeface.DEFAULT_BOLD;
	}

	// -------------------------------------------------------------------------------------------
	// Dialogs. Each is built, not shown; the caller shows it.

	// The top-bar colour of the theme, used for the dialogs' frame, title bar and buttons.
	private static int getTopBarColor(Context context) {
		return parseColor(getPreferenceData(context, "TBB"), "1A1F45");
	}

	private static Dialog buildDialog(Context context, int layout, String title, String message) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(layout, null, false);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView toptxt = (TextView) dialog.findViewById(R.id.txt_dialog_title);
		toptxt = getH1Style(context, toptxt);
		toptxt.setTextColor(Color.parseColor("#ffffff"));
		toptxt.setText(title);
		TextView bottxt = (TextView) dialog.findViewById(R.id.txt_dialog_message);
		bottxt = getBodyStyle(context, bottxt);
		bottxt.setTextColor(Color.parseColor("#555555"));
		if (message != null) {
			bottxt.setText(message);
		}

		int bgtopcolor = getTopBarColor(context);
		LinearLayout lldialogmain = (LinearLayout) dialog.findViewById(R.id.lldialogmain);
		LinearLayout lldialogtitle = (LinearLayout) dialog.findViewById(R.id.lldialogtitle);
		lldialogmain.setBackgroundColor(bgtopcolor);
		lldialogtitle.setBackgroundColor(bgtopcolor);
		return dialog;
	}

	/**
	 * A message dialog with an "Aceptar" button that closes it.
	 */
	public static Dialog showDialog(Context context, String title, String message) {
		final Dialog dialog = buildDialog(context, R.layout.dialog_message, title, message);
		Button ok = (Button) dialog.findViewById(R.id.btn_yes);
		ok.setTypeface(getInputStyle(context));
		ok.setBackgroundColor(getTopBarColor(context));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * A message dialog the user cannot close (no button, no back or outside cancel); the code
	 * that shows it dismisses it.
	 */
	public static Dialog showDialogUnclickable(Activity activity, String title, String message) {
		Dialog dialog = buildDialog(activity, R.layout.dialog_message, title, message);
		dialog.findViewById(R.id.btn_yes).setVisibility(View.GONE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * The text sent to the vehicle's unit for a command: "CMD,<movilId>,<command>" (command 0 from
	 * btn_Enc, 1 from btn_ap/btn_desp).
	 */
	private static String getCommandText(int command, String movilId) {
		return "CMD," + movilId + "," + command;
	}

	/**
	 * The command dialog for a vehicle whose unit takes commands directly (Bluet 1): "SMS" sends
	 * the command text to the unit's Sim number (VMSlideMenuActivity's SMS_SENT_ACTION receiver
	 * toasts the result), "Bluetooth" writes it over RFCOMM to the unit with address mac (an
	 * unpaired unit is paired first; VMSlideMenuActivity answers the pairing request with the
	 * PIN). The dialog is built on activity, as ctx may be the application context.
	 */
	public static Dialog showDialogSendCommands(Context ctx, String title, final String sim, final String mac,
			int command, final Activity activity, String movilId, boolean apRem) {
		final Context context = activity != null ? activity : ctx;
		final String text = getCommandText(command, movilId);
		final Dialog dialog = buildDialog(context, R.layout.dialog_send_commands, title, null);

		Button btnsms = (Button) dialog.findViewById(R.id.btn_sms);
		Button btnbluetooth = (Button) dialog.findViewById(R.id.btn_bluetooth);
		Button btncancel = (Button) dialog.findViewById(R.id.btn_cancel);
		int bgtopcolor = getTopBarColor(context);
		btnsms.setBackgroundColor(bgtopcolor);
		btnbluetooth.setBackgroundColor(bgtopcolor);
		btncancel.setBackgroundColor(bgtopcolor);
		btnsms.setTypeface(getInputStyle(context));
		btnbluetooth.setTypeface(getInputStyle(context));
		btncancel.setTypeface(getInputStyle(context));

		btnsms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sendCommandBySms(context, sim, text);
			}
		});
		btnbluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sendCommandByBluetooth(context, activity, mac, text);
			}
		});
		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private static void sendCommandBySms(Context context, String sim, String text) {
		try {
			Intent sent = new Intent(SMS_SENT_ACTION);
			sent.setPackage(context.getPackageName());
			PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sent, PendingIntent.FLAG_IMMUTABLE);
			SmsManager.getDefault().sendTextMessage(sim, null, text, sentPI, null);
		} catch (Exception e) {
			Log.e("Utils", "SMS command", e);
			Toast.makeText(context, "No Enviado.", Toast.LENGTH_SHORT).show();
		}
	}

	// Connects and writes on a background thread, then toasts the outcome on the UI thread.
	private static void sendCommandByBluetooth(final Context context, final Activity activity, final String mac,
			final String text) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message;
				BluetoothSocket socket = null;
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = adapter.getRemoteDevice(mac);
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						pairingMac = mac;
						device.createBond();
					}
					adapter.cancelDiscovery();
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					OutputStream out = socket.getOutputStream();
					out.write(text.getBytes("UTF-8"));
					out.flush();
					message = "Comando enviado!";
				} catch (Exception e) {
					Log.e("Utils", "Bluetooth command", e);
					message = "No Enviado.";
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
						}
					}
				}
				final String toast = message;
				Runnable show = new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
					}
				};
				if (activity != null) {
					activity.runOnUiThread(show);
				}
			}
		}).start();
	}

	// -------------------------------------------------------------------------------------------
	// Vehicle icons and device

	/**
	 * The icon of a vehicle type: the drawable named vehiculoName for "Resourcce" types (car1 to
	 * car31), the file <vehiculoName>.png written by IWMImageDownloader for "Downloads" types, and
	 * the defaultmarker drawable for any other type or when the icon cannot be read.
	 */
	public static Bitmap getVehicleBitmap(Context context, String tptype, String vehiculoName) {
		Bitmap bitmap = null;
		try {
			if ("Resourcce".equals(tptype)) {
				int id = context.getResources().getIdentifier(vehiculoName, "drawable", context.getPackageName());
				if (id != 0) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), id);
				}
			} else if ("Downloads".equals(tptype)) {
				FileInputStream in = context.openFileInput(vehiculoName + ".png");
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			Log.e("Utils", "getVehicleBitmap " + vehiculoName, e);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultmarker);
		}
		return bitmap;
	}

	/**
	 * A copy of source rotated by angle degrees (clockwise).
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Whether the device has more than 512 MB of RAM, read from /proc/meminfo (MemTotal). When
	 * that cannot be read, whether the app's heap limit is at least 128 MB.
	 */
	public static boolean getTotalRAM() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemTotal:")) {
						// e.g. "MemTotal:        3882320 kB"
						long kb = Long.parseLong(line.replaceAll("[^0-9]", ""));
						return kb * 1024 > MIN_RAM_BYTES;
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.e("Utils", "getTotalRAM", e);
		}
		return Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;
	}
}
