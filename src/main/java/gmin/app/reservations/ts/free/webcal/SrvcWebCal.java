package gmin.app.reservations.ts.free.webcal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.servant.free.AdPolicy;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.WebCalSyncState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Uploads the web calendar to the server. Jobs (the intent action):
 * "GDC" company data, "GDG" the appointment grid, "GDA" both, "CCD" delete the calendar.
 * With int extra "lbr"=1 the result goes back as the local broadcast "&lt;pkg&gt;.upst" with int
 * "rc": 0 done, 101 not attempted (not configured, no subscription or no network), 102 the
 * request failed or the server did not answer "OK". A successful upload records its start time
 * through WebCalSyncState.setLastSuccessfulCo/GridWebUpdate, so the data stops being pending.
 * <p>
 * Every request carries, in its query string, aatk, at, cosd (calendar id) and cop (MD5 of the
 * stored password), each encoded like the sibling services do (TokenCoder). Uploads POST their
 * fields, encoded the same way, as an application/x-www-form-urlencoded body.
 */
public class SrvcWebCal extends IntentService
{
	private static final String SERVER_BIN = "http://webcal-server.example/bin/";
	private static final String URL_CO_DATA = SERVER_BIN + "upco.php";
	private static final String URL_GRID_DATA = SERVER_BIN + "upgr.php";
	private static final String URL_DELETE = SERVER_BIN + "delc.php";
	/** Days of appointments sent in the grid, starting today. */
	private static final int GRID_DAYS = 62;

	Context appContext;

	public SrvcWebCal()
	{
		super("XHWCU");
	}

	/**
	 * Queues one upload job ("GDC", "GDG", ...) when the web calendar is set up and its
	 * subscription is active. The service runs later, after the caller has recorded its change.
	 */
	public static void enqueue(Context ctx, String job)
	{
		if (!isConfigured(ctx) || !AdPolicy.isWebcalSubscriptionActive(ctx))
			return;
		Intent i = new Intent(ctx.getApplicationContext(), SrvcWebCal.class);
		i.setAction(job);
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				ctx.getApplicationContext().startService(i);
			else
				ContextCompat.startForegroundService(ctx.getApplicationContext(), i);
		} catch (Exception ex) {
			// Not allowed from the background now: the data stays pending for checkAndSync.
			ex.printStackTrace();
		}
	}

	/** A calendar id and a password (3 or more characters, as the server lookups need) are stored. */
	public static boolean isConfigured(Context ctx)
	{
		String subDir = SettingsStore.getConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_subDir));
		String pass = SettingsStore.getConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_pass));
		return subDir != null && !subDir.trim().isEmpty() && pass != null && pass.length() >= 3;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String CHANNEL_ID = appContext.getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_ID + "-" + appContext.getString(R.string.text_WebCalendarC).replace(":", ""),
					NotificationManager.IMPORTANCE_NONE);
			channel.setShowBadge(false);
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			NotificationManager notificationManager = (NotificationManager) appContext.
					getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);

			Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
					.setContentTitle(CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
					.setSound(null, 5)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setLocalOnly(true)
					.setContentText(CHANNEL_ID + appContext.getString(R.string.text_WebCalendarC).replace(":", ""))
					.build();
			startForeground(101, notification);
		}
		String job = intent.getAction();
		boolean reply = intent.getIntExtra("lbr", 0) == 1;

		int rc;
		if (!isConfigured(appContext))
			rc = 101;
		else if (!"CCD".equals(job) && !AdPolicy.isWebcalSubscriptionActive(appContext))
			rc = 101;
		else if (!isNetworkAvailable()) {
			rc = 101;
			// offline: ConnMonitorSrvc queues the pending data again once a network is there
			if (!"CCD".equals(job))
				WebCalSyncState.checkAndSync(appContext);
		}
		else if ("GDC".equals(job))
			rc = uploadCoData();
		else if ("GDG".equals(job))
			rc = uploadGridData();
		else if ("GDA".equals(job)) {
			rc = uploadCoData();
			if (rc == 0)
				rc = uploadGridData();
		}
		else if ("CCD".equals(job))
			rc = send(URL_DELETE, null);
		else
			return;

		if (reply)
			sendResult(rc);
	}

	private void sendResult(int rc)
	{
		Intent intent = new Intent(getApplicationContext().getPackageName() + ".upst");
		intent.putExtra("rc", rc);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private String cfg(int keyRes)
	{
		String v = SettingsStore.getConfigValue(appContext, appContext.getString(keyRes));
		return v == null ? "" : v.trim();
	}

	/** Company name, description, phone, e-mail and location: POST fields con, cod, cot, coe, cla, clg. */
	private int uploadCoData()
	{
		long startTs = System.currentTimeMillis();
		ArrayList<String[]> fields = new ArrayList<String[]>();
		fields.add(new String[]{"con", cfg(R.string.appCfg_webCal_coName)});
		fields.add(new String[]{"cod", cfg(R.string.appCfg_webCal_coDescr)});
		fields.add(new String[]{"cot", cfg(R.string.appCfg_webCal_coTel)});
		fields.add(new String[]{"coe", cfg(R.string.appCfg_webCal_coEma)});
		fields.add(new String[]{"cla", cfg(R.string.appCfg_webCal_coLocLat)});
		fields.add(new String[]{"clg", cfg(R.string.appCfg_webCal_coLocLng)});
		int rc = send(URL_CO_DATA, fields);
		if (rc == 0)
			new WebCalSyncState().setLastSuccessfulCoWebUpdate(appContext, startTs);
		return rc;
	}

	/**
	 * The grid: shown weekdays (sd), slot minutes (ts), hours from/to (fh, th), the first day
	 * yyyyMMdd (fd) and day count (nd), and the busy times (bz) of that range as a comma list of
	 * yyyyMMddHHmm+minutes, from the appointments in state OK. No customer data is sent.
	 */
	private int uploadGridData()
	{
		long startTs = System.currentTimeMillis();
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		to.add(Calendar.DAY_OF_YEAR, GRID_DAYS - 1);

		StringBuilder busy = new StringBuilder();
		ReservationDb db = new ReservationDb(appContext);
		try {
			int stateOk = appContext.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
			ArrayList<RowValues> rows = AppointmentDao.getAppointmentsInRange(appContext, db,
					from.getTimeInMillis(), to.getTimeInMillis());
			for (RowValues row : rows) {
				ContentValues v = row.getValues();
				Integer state = v.getAsInteger(appContext.getString(R.string.tc_appointment_state));
				if (state == null || state != stateOk)
					continue;
				if (busy.length() > 0)
					busy.append(',');
				busy.append(String.format(Locale.US, "%04d%02d%02d%02d%02d+%d",
						v.getAsInteger(appContext.getString(R.string.tc_appointment_year)),
						v.getAsInteger(appContext.getString(R.string.tc_appointment_month)) + 1,
						v.getAsInteger(appContext.getString(R.string.tc_appointment_day)),
						v.getAsInteger(appContext.getString(R.string.tc_appointment_hour)),
						v.getAsInteger(appContext.getString(R.string.tc_appointment_minute)),
						v.getAsInteger(appContext.getString(R.string.tc_appointment_duration))));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return 102;
		} finally {
			db.close();
		}

		ArrayList<String[]> fields = new ArrayList<String[]>();
		fields.add(new String[]{"sd", cfg(R.string.app_cfg_param_show_days)});
		fields.add(new String[]{"ts", cfg(R.string.app_cfg_param_time_slot_size)});
		fields.add(new String[]{"fh", cfg(R.string.app_cfg_param_show_from_hour)});
		fields.add(new String[]{"th", cfg(R.string.app_cfg_param_show_to_hour)});
		fields.add(new String[]{"fd", String.format(Locale.US, "%04d%02d%02d", from.get(Calendar.YEAR),
				from.get(Calendar.MONTH) + 1, from.get(Calendar.DAY_OF_MONTH))});
		fields.add(new String[]{"nd", "" + GRID_DAYS});
		fields.add(new String[]{"bz", busy.toString()});
		int rc = send(URL_GRID_DATA, fields);
		if (rc == 0)
			new WebCalSyncState().setLastSuccessfulGridWebUpdate(appContext, startTs);
		return rc;
	}

	/**
	 * One request: GET when postFields is null, else POST of the encoded fields. Success (0) is an
	 * HTTP 200 answer whose text, trimmed, is "OK"; anything else gives 102.
	 */
	private int send(String serverUrl, ArrayList<String[]> postFields)
	{
		HttpURLConnection urlConnection = null;
		try
		{
			TokenCoder tc = new TokenCoder();
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String ms = cal.get(Calendar.MILLISECOND) + " ";
			String subDir = cfg(R.string.appCfg_webCal_subDir);
			String pass = SettingsStore.getConfigValue(appContext, appContext.getString(R.string.appCfg_webCal_pass));

			URL url = new URL(serverUrl + "?aatk=" + TokenCoder.toUrlParam(tc.encode(ms + "APP_ACCESS_TOKEN"))
					+ "&at=" + TokenCoder.toUrlParam(tc.encode(ms + getPackageKey(appContext)))
					+ "&cosd=" + TokenCoder.toUrlParam(tc.encode(ms + subDir))
					+ "&cop=" + TokenCoder.toUrlParam(tc.encode(ms + SrvcGetServerDir.getMD5Hex(pass))));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(30000);
			if (postFields != null) {
				StringBuilder body = new StringBuilder();
				for (String[] f : postFields) {
					if (body.length() > 0)
						body.append('&');
					body.append(f[0]).append('=').append(TokenCoder.toUrlParam(tc.encode(ms + f[1])));
				}
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = urlConnection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return 102;
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf8"));
			String inputLine;
			StringBuilder ssb = new StringBuilder();
			while ((inputLine = reader.readLine()) != null)
			{
				ssb.append(inputLine);
			}
			reader.close();
			return "OK".equals(ssb.toString().trim()) ? 0 : 102;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 102;
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/** The "at" value: the product key from the package suffix, as SrvcGetServerDir/SrvcChgPass pick it. */
	private static String getPackageKey(Context ctx)
	{
		String pkg = ctx.getPackageName();
		for (String k : new String[]{"ds", "hr", "hr2", "hr2g", "ts", "dds", "dds2", "pht"}) {
			if (pkg.endsWith("." + k) || pkg.endsWith("." + k + ".free"))
				return k;
		}
		return "";
	}
}
