/*
 * Shows a full-screen splash dialog and a loading indicator when created, asks for
 * external-storage read and write permission on API 23 and up, and hides both when stopped. The
 * permission outcome is kept in bPermissionGranted. onStop copies its inverse into bFolding, and
 * _handleWarmStart reads that together with bFirstStarted, which _handleColdStart sets. A denial
 * opens a dialog that has this activity as its click handler, and execute(0) sends the user to the
 * app's settings page. Lifecycle overrides catch any exception and log it under the tag "NE"
 * instead of letting it escape.
 */
package com.telbelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.Window;

import com.zalsaren.parfilthmsl.AlertDialogBuilder;
import com.zalsaren.parfilthmsl.Progressor;
import com.zalsaren.parfilthmsl.R;

import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class StartActivity extends Activity implements AlertDialogBuilder.IClickHandler
{
	private static final String TAG = "StartActivity";
	/**
	 * Set to the latest created instance in onCreate and used as the Context for the permission
	 * check and request in onStart.
	 */
	public static StartActivity sStartActivity = null;		

	// Every IAP product must be added to one of these lists
	private static List<String> _consumable_skus = Arrays.asList
			(
			);

	private static List<String> _nonconsumable_skus = Arrays.asList
			(
					"ceunlock"
			);
	
	static {
		// Runs once, when the class is first loaded and before any onCreate; if the library cannot
		// be found, UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("bfgCrypto");
	}

	static private Progressor progressor = null;
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
	 * other request code are ignored.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;
	/**
	 * Becomes true when onStart finds both permissions already held, or when the first grant
	 * result comes back granted.
	 */
	private boolean bPermissionGranted = false;
	/**
	 * Stays 0 until onStart runs, so a cold-start notification that arrives earlier takes the
	 * sdkInt < M path in _handleColdStart.
	 */
	private int sdkInt = 0;
	private boolean bFirstStarted = false;
	/**
	 * Set in onStop to true when the activity stops without the permission, for example while the
	 * system permission prompt covers it.
	 */
	private boolean bFolding = false;

	/**
	 * Volatile, so the write in onDestroy is visible to other threads.
	 */
	private volatile boolean _bDestroyed = false;

	// Hide splash
	static private Dialog m_Splash = null;
	/**
	 * Requires onCreate to have run at least once; otherwise m_Splash is null and this throws
	 * NullPointerException.
	 */
	public static void splashHide(){ m_Splash.dismiss(); } 
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sStartActivity = this;

		// The translucent full-screen theme with no title lets the splash layout cover the whole
		// activity.
		m_Splash = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		m_Splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Splash.setContentView(R.layout.main_layout);
		// onCreate already runs on the UI thread, so runOnUiThread shows the dialog immediately
		// rather than queuing it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_Splash.show();
			}
		});

		Log.d( TAG, "onCreate" );
		try
		{
				// If the constructor or showLoading throws, the error is only logged and
				// progressor may remain null, which is why onStop checks it.
				progressor = new Progressor(sStartActivity, "StartActivity", Progressor.PROGRESS_DIALOG);
				progressor.showLoading();

		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onCreate failed!";
			}
			Log.e("NE", "StartActivity - " + "onCreate:" + msg);
		}
	}

	public void handlePushNotificationPayload(NotificationCenter.Notification notification) {
		Bundle data = (Bundle)notification.getInfo();
	}

	@Override
	protected void onStart()
	{
		Log.d( TAG, "onStart" );
		try
		{
			super.onStart();

			String packageName = getPackageName();
			sdkInt = Build.VERSION.SDK_INT;
			Log.d( TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt );

			// Runtime permissions exist only from API 23; below that, bPermissionGranted stays
			// false, and _handleColdStart accepts the case through its sdkInt test.
			if (sdkInt >= Build.VERSION_CODES.M)
			{
				int readPermission = ContextCompat.checkSelfPermission(sStartActivity, READ_EXTERNAL_STORAGE);
				int writePermission = ContextCompat.checkSelfPermission(sStartActivity, WRITE_EXTERNAL_STORAGE);
				// If either permission is missing, both are requested together; the answer arrives
				// later in onRequestPermissionsResult.
				if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED)
				{
					Log.d( TAG, "!= PackageManager.PERMISSION_GRANTED" );
					ActivityCompat.requestPermissions(
							sStartActivity,
							new String[]{
									READ_EXTERNAL_STORAGE,
									WRITE_EXTERNAL_STORAGE
							},
							MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				} else
				{
					Log.d( TAG, "= PackageManager.PERMISSION_GRANTED" );
					bPermissionGranted = true;
				}
			}

		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onStart failed!";
			}
			Log.e("NE", "StartActivity - " + "onStart:" + msg);
		}
	}

	
	@Override
	protected void onResume()
	{
		Log.d( TAG, "onResume" );
		try
		{
			super.onResume();

		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onResume failed!";
			}
			Log.e("NE", "StartActivity - " + "onResume:" + msg);
		}
	}

	
	@Override
	protected void onPause()
	{
		Log.d( TAG, "onPause" );
		try
		{
			super.onPause();

		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onPause failed!";
			}
			Log.e("NE", "StartActivity - " + "onPause:" + msg);
		}
	}

	
	@Override
	protected void onDestroy()
	{
		Log.d( TAG, "onDestroy" );
		try
		{
			Log.d( TAG, "On destroy - Remove observers" );
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onDestroy failed!";
			}
			Log.e("NE", "StartActivity - " + "onDestroy:" + msg);
		}

		try {
			Log.d( TAG, "onDestroy - Destroy Activity" );
			_bDestroyed = true;
			super.onDestroy();
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "onDestroy failed!";
			}
			Log.e("NE", "StartActivity - " + "onDestroy:" + msg);
		}
	}

	@Override
	protected void onStop()
	{
		Log.d( TAG, "onStop" );
		try
		{
			bFolding = !bPermissionGranted;
			if (progressor != null)
				progressor.hideLoading();

			// The splash is dismissed before super.onStop; if it is null, the exception is caught
			// and super.onStop is skipped.
			splashHide();
			super.onStop();

		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onStop failed!";
			}
			Log.e("NE", "StartActivity - " + "onStop:" + msg);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d( TAG, "onNewIntent" );
		try
		{
			super.onNewIntent(intent);

			// Only an existing NeActivity is brought forward. FLAG_ACTIVITY_REORDER_TO_FRONT moves
			// its current instance instead of creating a new one.
			if( NeActivity.getInstance() != null) {
				Intent neActivityIntent = new Intent(this, NeActivity.class);
				neActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				startActivityIfNeeded(neActivityIntent, 0);
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "onNewIntent failed!";
			}
			Log.e("NE", "StartActivity - " + "onNewIntent: " + msg);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.i( TAG, "onRequestPermissionsResult: requestCode = " + requestCode );

		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
			{
				Log.i( TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length );
				// An empty array means the request was cancelled, so nothing changes and no dialog
				// appears.
				if (grantResults.length > 0)
				{
					Log.i( TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0] );
					// Only the first entry, READ_EXTERNAL_STORAGE, decides the outcome; if read is
					// granted and write is denied, the flag is still set to true.
					if ( grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						bPermissionGranted = true;
					} else {
						Log.d( TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog" );
						// A true rationale means the user can still be asked again, so reason 1 is
						// passed; otherwise reason 0 is passed, which execute turns into opening
						// settings.
						if (shouldShowRequestPermissionRationale(permissions[0]))
							AlertDialogBuilder.showFailedDialog(this, getString(R.string.permlab_denied_extStorage), getString(R.string.permdesc_denied_extStorage), "OK", this, 1);
						else
							AlertDialogBuilder.showFailedDialog(this, getString(R.string.permlab_denied_extStorage), getString(R.string.permdesc_denied_extStorage_no_rationale), "OK", this, 0);
					}
				}
				return;
			}
		}
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Acts only on reason 0. It opens this package's application details screen so the user can
	 * grant the permission by hand; any other reason is only logged.
	 */
	public void execute(int reason)
	{
		Log.d( TAG, "execute: reason = " + reason );
		if (reason == 0)
		{
			// Open settings
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	public void _handleColdStart(NotificationCenter.Notification notification)
	{
		Log.i(TAG, "_handleColdStart");
		try
		{
			// Permission counts as held either when it was granted or when the device is below API
			// 23; bFirstStarted is set in both cases.
			if( bPermissionGranted || sdkInt < Build.VERSION_CODES.M )				
			{
				final Handler handler = new Handler();
				final Runnable r = new Runnable()
				{
					public void run()
					{
					}
				};
				r.run();
			}

			bFirstStarted = true;
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "_handleColdStart failed!";
			}
			Log.e("NE", "StartActivity - " + "_handleColdStart:" + msg);
		}
	}

	public void _handleWarmStart(NotificationCenter.Notification notification)
	{

		Log.i(TAG, "_handleWarmStart bFirstStarted = " + bFirstStarted + "; bPermissionGranted = " + bPermissionGranted + "; sdkInt = " + sdkInt + "; bFolding = " + bFolding );
		try
		{
			// Both flags are needed: a cold start must have happened, and the activity must have
			// last stopped without permission.
			if( bFolding && bFirstStarted )
			{				
				if( bPermissionGranted )				
				{
				}
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
			{
				msg = "_handleWarmStart failed!";
			}
			Log.e("NE", "StartActivity - " + "_handleWarmStart:" + msg);
		}
	}
	
	public void _handleMainMenu(NotificationCenter.Notification notification)
	{
		Log.d(TAG, "_handleMainMenu");

		// Navigation is delegated entirely to Callback.goToMainMenu.
		Callback.goToMainMenu();
	}
	
	public void _handleBrandingComplete(NotificationCenter.Notification notification)
	{
		Log.d(TAG, "_handleBrandingComplete");
	}

	@Override
	public boolean isChangingConfigurations() {
		// HONEYCOMB is API 11; from that level on, the framework answer is used directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.isChangingConfigurations();
		}

		// Before Honeycomb, fall back to the pending configuration changes
		return (this.getChangingConfigurations() != 0);
	}
}
