/*
 * Runs the app's start screen: it checks that Google Play Services is present, asks for camera
 * permission, and opens the word store on a background thread behind a modal progress dialog.
 * After that it shows a new-packs badge from a shared-preferences flag. While the activity is
 * started, a MediaRouter callback tracks the Cast routes that match the selector in the shared
 * routeCount and switches between the connect and start buttons. Selecting a Cast device opens
 * PictureActivity with that device, but only once the camera permission is granted. Button images
 * are set in onResume and released in onPause.
 */
package test.animbuttonstest;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.support.tracking.ResumeTracker;
import com.castadraw.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import test.animbuttonstest.GameContent.GameData;
import test.animbuttonstest.wordpacks.WordStore;

public class MainActivity extends AppCompatActivity
{
	private WordStore wordStore;
	/**
	 * Built in onCreate before the copy task runs, because the task shows it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	ProgressDialog progressDialog;

	/**
	 * Both views are hidden first, so a false argument leaves them GONE whatever their earlier
	 * state.
	 */
	private void showNewPacksBadge(boolean enabled)
	{
		final ImageView iconCircle = (ImageView) findViewById(R.id.imageViewCircle);
		final TextView counter = (TextView) findViewById(R.id.textViewCircle);
		iconCircle.setVisibility(View.GONE);
		counter.setVisibility(View.GONE);
		if (enabled)
		{
			iconCircle.setVisibility(View.VISIBLE);
			counter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread, so only the latter two touch views. The result is always true.
	 */
	private final class DatabaseCopyTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(String... params)
		{
			return copyDatabase();
		}

		@Override
		protected final void onPreExecute()
		{
			progressDialog.show();
		}

		private Boolean copyDatabase()
		{
			// Opening the store is the task's work. Its helper is closed right away, so no
			// database connection is held once the task ends.
			wordStore.openDatabase();
			wordStore.dbHelper.close();
			return true;
		}

		@Override
		protected final void onPostExecute(final Boolean result)
		{
			// If the user leaves the activity while the task runs, this return keeps the dialog
			// and badge views from being touched afterwards.
			if (MainActivity.this.isDestroyed()) return;
			progressDialog.dismiss();
			// The badge shows only when "newPacks" is true; a missing key counts as false.
			boolean badge = (getSharedPreferences("newListsPrefs", MODE_PRIVATE)).getBoolean("newPacks", false);
			showNewPacksBadge(badge);
		}
	}

	/**
	 * Number of matching routes reported since onStart. The UI changes only on the 0→1 and 1→0
	 * transitions.
	 */
	private int routeCount = 0;
	private MediaRouter mediaRouter;
	private MediaRouteSelector routeSelector;
	private MediaRouteButton routeButton;
	private ImageButton startButton;
	@SuppressWarnings("ConstantConditions")
	private final MediaRouter.Callback routeCallback = new MediaRouter.Callback()
	{
		@Override
		public final void onRouteAdded(final MediaRouter router, final MediaRouter.RouteInfo info)
		{
			// Only the first route switches the buttons. Later additions just raise the count, so
			// a second device causes no extra change.
			if (++routeCount == 1)
			{
				startButton.setVisibility(View.INVISIBLE);
				connectButton.setVisibility(View.VISIBLE);
				connectButton.setEnabled(true);
				if (routeButton != null) routeButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public final void onRouteRemoved(final MediaRouter router, final MediaRouter.RouteInfo info)
		{
			// The connect button stays visible but is disabled once the last route is gone.
			if (--routeCount == 0)
			{
				startButton.setVisibility(View.INVISIBLE);
				connectButton.setVisibility(View.VISIBLE);
				connectButton.setEnabled(false);
				if (routeButton != null) routeButton.setVisibility(View.GONE);
			}
		}

		@Override
		public final void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo info)
		{
			CastDevice device;
			// Yields null for a route that carries no Cast device, and then the selection is
			// ignored.
			device = CastDevice.getFromBundle((info.getExtras()));
			if (device != null)
			{
				connectButton.setVisibility(View.INVISIBLE);
				if (hasCameraPermission())
				{
					final Intent intent = new Intent(getApplicationContext(),
					                                 PictureActivity.class);
					// PictureActivity reads the device under the "CastDevice" key. finish() then
					// removes the start screen from the back stack.
					intent.putExtra("CastDevice", device);
					startActivity(intent);
					finish();
				} else showCameraDeniedToast();
			}
		}

		@Override
		public final void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo info)
		{
			startButton.setVisibility(View.INVISIBLE);
			connectButton.setVisibility(View.VISIBLE);
			connectButton.setEnabled(true);
		}

		@Override
		public final void onRouteChanged(final MediaRouter router, final MediaRouter.RouteInfo route)
		{
			super.onRouteChanged(router, route);
			// A route without a presentation display reports -1, which updateStartButton maps to
			// the connect button.
			int value = route.getPresentationDisplayId();
			updateStartButton(value);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Setup continues even when the error dialog is shown. Only cancelling that dialog
		// finishes the activity.
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS)
		{
			final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
			dialog.setOnCancelListener(new Dialog.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{finish();}
			});
			dialog.show();
		}
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.activity_main);
		TextView tv = (TextView) findViewById(R.id.textViewMainVersion);
		tv.setText("Version 1.74");
		if (!hasCameraPermission())
		{
			String[] permission = new String[]{Manifest.permission.CAMERA};
			// Request code 3. Whatever the user answers, both launch paths check the permission
			// again and show a toast if it is missing.
			ActivityCompat.requestPermissions(this, permission, 3);
		}
		// Limits discovery and the route chooser to Cast receivers for the app id held in the
		// string resources.
		routeSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.app_id))).build();
		mediaRouter = MediaRouter.getInstance(getApplicationContext());
		routeButton = (MediaRouteButton) findViewById(R.id.mediaRouteButton);
		routeButton.setRouteSelector(routeSelector);
		wordStore = new WordStore(MainActivity.this);
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setTitle(R.string.do_not_panic_str);
		progressDialog.setMessage(getString(R.string.updating_word_packs_str));
		// Not cancelable, so the user waits until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		DatabaseCopyTask copyTask = new DatabaseCopyTask();
		copyTask.execute("Upgrading or copying DB");
		startButton = (ImageButton) findViewById(R.id.buttonStart);
		shopButton = (ImageButton) findViewById(R.id.buttonShop);
		connectButton = (ImageButton) findViewById(R.id.buttonConnect);
		// Starting state: connect shown, start hidden until a route with a presentation display is
		// reported.
		startButton.setVisibility(View.INVISIBLE);
		connectButton.setVisibility(View.VISIBLE);
		connectButton.setSoundEffectsEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if (hasCameraPermission())
				{
					startActivity(new Intent(getApplicationContext(),
					                         PictureActivity.class));
					finish();
				} else showCameraDeniedToast();
			}
		});
		shopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				final Intent intent = new Intent(MainActivity.this, ShopActivity.class);
				startActivity(intent);
			}
		});
		connectButton.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				// Forwards the tap to the MediaRouteButton, which opens its route chooser for
				// routeSelector.
				if (routeButton != null) routeButton.performClick();
			}
		});
	}

	final boolean hasCameraPermission()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
		       == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The discovery flag makes the router scan for routes actively for as long as the activity
		// is started.
		mediaRouter.addCallback(routeSelector, routeCallback,
		                        MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mediaRouter.removeCallback(routeCallback);
		// No callbacks arrive while stopped, so the routes reported after onStart are counted anew.
		routeCount = 0;
	}

	private ImageButton connectButton;
	private ImageButton shopButton;

	@Override
	protected void onResume()
	{
		super.onResume();
		((GameData) getApplicationContext()).startGame();
		// getSelectedRoute gives the default route when no Cast device is chosen, so the call
		// still yields a presentation id to act on.
		final MediaRouter.RouteInfo infoSelected = mediaRouter.getSelectedRoute();
		// Images set here are cleared in onPause, so the drawables are held only while the screen
		// is in front.
		startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_button_start_screen));
		connectButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.connect_button_start_screen));
		shopButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.shop_button_start_screen));
		int value = infoSelected.getPresentationDisplayId();
		updateStartButton(value);
		ResumeTracker.getInstance(this).track();
		showNewPacksBadge((getSharedPreferences("newListsPrefs", MODE_PRIVATE)).getBoolean("newPacks", false));
	}

	/**
	 * Example: an id of 0 shows start and hides connect, while -1 does the reverse. The callbacks
	 * and onResume both route through here.
	 */
	public final void updateStartButton(final int presentationId)
	{
		// -1 means the selected route has no presentation display
		if (presentationId != -1)
		{
			startButton.setVisibility(View.VISIBLE);
			connectButton.setVisibility(View.INVISIBLE);
		} else
		{
			startButton.setVisibility(View.INVISIBLE);
			connectButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops the image references while paused. onResume restores them.
		startButton.setImageDrawable(null);
		connectButton.setImageDrawable(null);
		shopButton.setImageDrawable(null);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	final void showCameraDeniedToast()
	{
		// Shown by both the start button and onRouteSelected when the camera check fails.
		final Toast toast = Toast.makeText(getApplicationContext(),"Game can't work without CAMERA permissions.", Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * The View parameter lets a layout's onClick attribute wire this method. It throws on every
	 * call.
	 */
	public void forceCrash(View view)
	{
		throw new RuntimeException("This is a crash");
	}
}
