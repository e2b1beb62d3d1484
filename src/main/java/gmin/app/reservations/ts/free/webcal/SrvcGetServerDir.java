/*
 * Asks a remote server for a string from a background IntentService and broadcasts it as the extra
 * "rcsd". onHandleIntent makes the service a foreground service on Android O and later, checks
 * connectivity, then passes the "cgae" extra to fetchServerDir. fetchServerDir hashes that extra
 * together with the stored password and sends both in one HTTP GET. The response body is returned
 * unchanged, and any non-empty body is broadcast with code 0. Code 3 means no network and code 4
 * means any other failure.
 */
package gmin.app.reservations.ts.free.webcal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

public class SrvcGetServerDir extends IntentService
{
	/**
	 * Set in onCreate, which runs before onHandleIntent; sendResult needs it to get the
	 * LocalBroadcastManager instance.
	 */
	Context appContext;
	
	private String serverUrl = "http://webcal-server.example/bin/getd.php";

	/**
	 * Static and package-visible; returns 32 lowercase hex digits of the MD5 digest of the
	 * string's default-charset bytes, or an empty string if MD5 is unavailable.
	 */
	static String getMD5Hex(final String s)
	{
		final String MD5 = "MD5";
		try
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			String hexStr = "";
			for (byte aMessageDigest : messageDigest)
			{
				// The mask keeps negative bytes from sign-extending; -1 becomes 255 and prints as
				// "ff".
				hexStr += String.format("%02x", aMessageDigest & 0xFF);
			}
			return hexStr;
		}
		catch (NoSuchAlgorithmException ignored)
		{
		}
		return "";
	}

	/**
	 * Broadcasts <package>.gsdr with extras "rc" and "rcsd"; every call with a non-zero code
	 * passes an empty rcsd.
	 */
	private void sendResult(String rcsd, int rc)
	{
		Intent intent = new Intent(getApplicationContext().getPackageName() + ".gsdr");
		intent.putExtra("rc", rc);
		intent.putExtra("rcsd", rcsd);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Both a null network and a disconnected one count as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns the whole response body with its line breaks removed. It returns an empty string
	 * when the stored password is missing or shorter than 3 characters, or when any step throws,
	 * and it sends no broadcast itself.
	 */
	public String fetchServerDir(Context ctx, String strPass)
	{
		String sRet = "";
		try
		{
			TokenCoder tc = new TokenCoder();
			// Each MILLISECOND read comes from this one snapshot, so all four tokens share the
			// same 0..999 prefix, for example "58 ts".
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			String pckgnm = "";
			// Maps the package-name suffix, with or without ".free", to a short app code; if
			// nothing matches, the code stays empty.
			if (ctx.getPackageName().endsWith(".ds") || ctx.getPackageName().endsWith(".ds.free"))
			{
				pckgnm = "ds";
			}
			else if (ctx.getPackageName().endsWith(".hr") || ctx.getPackageName().endsWith(".hr.free"))
			{
				pckgnm = "hr";
			}
			else if (ctx.getPackageName().endsWith(".hr2") || ctx.getPackageName().endsWith(".hr2.free"))
			{
				pckgnm = "hr2";
			}
			else if (ctx.getPackageName().endsWith(".hr2g") || ctx.getPackageName().endsWith(".hr2g.free"))
			{
				pckgnm = "hr2g";
			}
			else if (ctx.getPackageName().endsWith(".ts") || ctx.getPackageName().endsWith(".ts.free"))
			{
				pckgnm = "ts";
			}
			else if (ctx.getPackageName().endsWith(".dds") || ctx.getPackageName().endsWith(".dds.free"))
			{
				pckgnm = "dds";
			}
			else if (ctx.getPackageName().endsWith(".dds2") || ctx.getPackageName().endsWith(".dds2.free"))
			{
				pckgnm = "dds2";
			}
			else if (ctx.getPackageName().endsWith(".pht") || ctx.getPackageName().endsWith(".pht.free"))
			{
				pckgnm = "pht";
			}
			String oldPassKey = SettingsStore.getConfigValue(ctx,ctx.getString(R.string.appCfg_webCal_pass));
			if (oldPassKey == null || oldPassKey.length() < 3) {
				return "";
			}
			String smd5aop = getMD5Hex(oldPassKey);
			// Joins the app code and the hash of the given string, so for app code "ts" the value
			// is "ts-" followed by 32 hex digits; the stored password is hashed separately for the
			// cop parameter.
			String ssmd5 = pckgnm+"-"+getMD5Hex(strPass);
			
			URL url = new URL(serverUrl + "?aatk=" + TokenCoder.toUrlParam(tc.encode(cal.get(Calendar.MILLISECOND)+" "+"APP_ACCESS_TOKEN")) 
					+ "&at=" + TokenCoder.toUrlParam(tc.encode(cal.get(Calendar.MILLISECOND)+" "+pckgnm))
					+ "&aug=" + TokenCoder.toUrlParam(tc.encode(cal.get(Calendar.MILLISECOND)+" " + ssmd5)) 
					+ "&cop="+TokenCoder.toUrlParam(tc.encode(cal.get(Calendar.MILLISECOND)+" "+smd5aop)));
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try
			{
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf8"));
				String inputLine;
				StringBuffer ssb = new StringBuffer();
				while ((inputLine = reader.readLine()) != null)
				{
					ssb.append(inputLine);
				}
				// Assigned only after the whole body has been read, so a read failure leaves sRet
				// empty and the caller reports code 4.
				sRet = ssb.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The disconnect runs whether or not reading succeeded.
				urlConnection.disconnect();
			}
			
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		return sRet;
	}
	
	public SrvcGetServerDir()
	{
		// The string names the IntentService worker thread.
		super("XHGSD");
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
			// Posts a silent, minimum-priority notification on an importance-none channel whose id
			// is app_name, and keeps the service in the foreground while it does its work.
			startForeground(101, notification);
        }
		if (!isNetworkAvailable())
		{
			sendResult("", 3);
			return;
		}
		// A missing or empty "cgae" extra reports code 4 without contacting the server.
		if (intent.hasExtra("cgae") && !intent.getStringExtra("cgae").isEmpty()) {
			String strPass = intent.getStringExtra("cgae");
			String sd = fetchServerDir(appContext, strPass);
			// Any non-empty body is passed on with code 0 as it stands, without checking its
			// content.
			if (sd != null && !sd.isEmpty()) {
				sendResult(sd, 0);
			} else {
				sendResult("", 4);
			}
		} else {
			sendResult("", 4);
		}
	}
}
