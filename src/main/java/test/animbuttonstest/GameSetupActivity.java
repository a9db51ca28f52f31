package test.animbuttonstest;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.castadraw.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.GameContent.GameData;
import test.animbuttonstest.wordpacks.WordStore;

/**
 * Setup screen for a round: words per round, time per round and word pack, with settings saved to
 * preferences and mirrored to a cast presentation if one is running.
 */
public class GameSetupActivity extends AppCompatActivity
{
	/**
	 * Being connected means only that a remote display service instance exists; the session may
	 * still be starting.
	 */
	private static boolean isCastConnected()
	{
		return CastRemoteDisplayLocalService.getInstance() != null;
	}

	private Toolbar toolbar;

	private ImageView glassImage;

	private ImageButton topRightArrow;
	private ImageButton midRightArrow;
	private ImageButton lowRightArrow;

	private ImageButton topLeftArrow;
	private ImageButton midLeftArrow;
	private ImageButton lowLeftArrow;

	private ImageButton playButton;
	private ImageButton teamsButton;

	private TextView wordPackText;
	private TextView wordsPerRoundText;

	private TextView timePerRoundText;
	boolean resumed = false;

	private GameData gameData;
	private WordStore wordPackDatabase;

	private List<String> wordPacks;
	private int selectedWordPack;

//-----------------------------------------------  DRAWING DEVICE CODE START  ----------------------------------------------------

	MediaRouter mediaRouter;
	// selector that filters the routes offered by our MediaRouter
	private MediaRouteSelector routeSelector;

	CastDevice castDevice;
	ProgressDialog progressDialog;

	// Handles selection events from the media route picker
	private final MediaRouter.Callback routeCallback = new MediaRouter.Callback()
	{
		@Override public void onRouteSelected( MediaRouter router, MediaRouter.RouteInfo info )
		{
			startCastSession();
		}

		// When the user picks another route while this screen is paused, gameData.started is
		// cleared; otherwise only the pending progress dialog is closed.
		@Override public void onRouteUnselected( MediaRouter router, MediaRouter.RouteInfo info )
		{
			if( isCastConnected() )
				CastRemoteDisplayLocalService.stopService();

			if( resumed )
			{
				if( progressDialog != null ) progressDialog.dismiss();
			}
			else
			{
				gameData.started = false;
			}
		}
	};

//-----------------------------------------------  DRAWING DEVICE CODE END  ----------------------------------------------------

	@SuppressWarnings( "ConstantConditions" )
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.game_setup2 );
		// prevent the screen from going asleep
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		// disable entering animations for this activity
		getWindow().setWindowAnimations( 0 );
		// recall what the values from the game preferences settings are
		SharedPreferences userSettings = getSharedPreferences( "GAME_SETUP_PREFS", Context.MODE_PRIVATE );

		// initialize the DB system here
		wordPackDatabase = new WordStore( this );
		// onPause closes the helper and onResume reopens it, so the database is open only while
		// this screen is in front.
		wordPackDatabase.openDatabase(); // if not open already

		// GAME DATA READ AND REDIRECTION FAILSAFE HERE !!!!
		gameData = (GameData) getApplicationContext();
		// finish() does not end onCreate, so the views below are still set up before the redirect
		// takes over.
		redirectToMainIfNotReady();

		// The defaults give 4 words and 1:30. The keys must match those written in
		// saveAndPushSettings.
		gameData.wordsPerRound = userSettings.getInt( "wordsPerGame", 4 );
		gameData.roundMinutes = userSettings.getInt( "minutesPerGame", 1 );
		gameData.roundSeconds = userSettings.getInt( "secsPerGame", 30 );

		///// RETRIEVAL OF AVAILABLE WORDPACKS FROM DATABASE /////
		List<String> paidPacks = new ArrayList<>();
		String[] columns = { "Pack" };
		Cursor cursor = wordPackDatabase.database.rawQuery( "select distinct Pack from wordpacks where isPaid=1", null );
		// An empty result leaves the cursor after the last row, so the loop is skipped and the
		// list stays empty.
		cursor.moveToFirst();
		while( !cursor.isAfterLast() )
		{
			paidPacks.add( cursor.getString( 0 ) );
			cursor.moveToNext();
		}
		cursor.close();
		wordPacks = paidPacks;

		selectedWordPack = userSettings.getInt( "selectedWordPack", 0 );
		// The saved index counts into the paid pack list from the last run. If fewer packs are
		// found now, it falls back to the first one.
		if( selectedWordPack >= wordPacks.size() ) // the serialized value may be larger than the available pack count
			selectedWordPack = 0;

		// get a reference to our toolbar
		toolbar = (Toolbar) findViewById( R.id.toolbarGameSetup );
		// strip out the title, we don't need it
		toolbar.setTitle( "" );
		// load the toolbar
		setSupportActionBar( toolbar );

		RelativeLayout background = (RelativeLayout) findViewById( R.id.layoutGameSetup );

//-----------------------------------  IMAGE AND BUTTON POSITIONING RELATIVE TO SCREEN SIZE CODE START  ----------------------------------------

		// set up layout content based on screen dimensions available using code
		Point dimensions = new Point();
		getWindowManager().getDefaultDisplay().getSize( dimensions );
		int screen_width = dimensions.x;
		int screen_height = dimensions.y;

		TypedValue outValue = new TypedValue();
		getResources().getValue( R.dimen.glass_game_setup_w_screen_ratio, outValue, true );
		float ratioWidth = outValue.getFloat();
		// get the width for our big glass image, based on the viewport width
		int glass_image_width = (int) ( screen_width * ratioWidth );

		getResources().getValue( R.dimen.glass_game_setup_h_screen_ratio, outValue, true );
		float ratioHeight = outValue.getFloat();
		// get height for our big glass image, based on the viewport height
		int glass_image_height = (int) ( screen_height * ratioHeight );

		// get a reference to the empty glass for the game setup
		glassImage = (ImageView) findViewById( R.id.imgViewEmptyGlass );
		// set the parent size programmatically, this way we can fill the viewport more naturally
		glassImage.getLayoutParams().width = glass_image_width;
		glassImage.getLayoutParams().height = glass_image_height;
		// request a re-layout operation for the resized object
		glassImage.requestLayout();

		topRightArrow = (ImageButton) findViewById( R.id.imBtnTopRightArrow );
		midRightArrow = (ImageButton) findViewById( R.id.imBtnMidRightArrow );
		lowRightArrow = (ImageButton) findViewById( R.id.imBtnLowRightArrow );

		// All offsets come from the glass height H, and integer division truncates. For H = 800:
		// arrows are 200 px, shifted 50 px sideways, in vertical steps of 40 px.
		int arrow_size = glass_image_height / 4;
		int quarter_arrow_width = glass_image_height / 16;
		int quarter_arrow_size = glass_image_height / 20;

		topRightArrow.setTranslationX( quarter_arrow_width );
		// The three right arrows sit one, two and three steps down, one per setting row.
		topRightArrow.setTranslationY( quarter_arrow_size );

		midRightArrow.setTranslationX( quarter_arrow_width );
		midRightArrow.setTranslationY( quarter_arrow_size * 2 );

		lowRightArrow.setTranslationX( quarter_arrow_width );
		lowRightArrow.setTranslationY( quarter_arrow_size * 3 );

		// for right arrows
		ViewGroup.LayoutParams params = topRightArrow.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		topRightArrow.setLayoutParams( params );

		params = midRightArrow.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		midRightArrow.setLayoutParams( params );

		params = lowRightArrow.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		lowRightArrow.setLayoutParams( params );

		topLeftArrow = (ImageButton) findViewById( R.id.imBtnTopLeftArrow );
		midLeftArrow = (ImageButton) findViewById( R.id.imBtnMidLeftArrow );
		lowLeftArrow = (ImageButton) findViewById( R.id.imBtnLowLeftArrow );

		// Left arrows mirror the right ones with a negative horizontal shift.
		topLeftArrow.setTranslationX( -quarter_arrow_width );
		topLeftArrow.setTranslationY( quarter_arrow_size );

		midLeftArrow.setTranslationX( -quarter_arrow_width );
		midLeftArrow.setTranslationY( quarter_arrow_size * 2 );

		lowLeftArrow.setTranslationX( -quarter_arrow_width );
		lowLeftArrow.setTranslationY( quarter_arrow_size * 3 );

		// for left arrows
		params = topLeftArrow.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		topLeftArrow.setLayoutParams( params );

		params = midLeftArrow.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		midLeftArrow.setLayoutParams( params );

		params = lowLeftArrow.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		lowLeftArrow.setLayoutParams( params );

		wordPackText = (TextView) findViewById( R.id.textViewWordPack );
		wordsPerRoundText = (TextView) findViewById( R.id.textViewWordPerRound );
		timePerRoundText = (TextView) findViewById( R.id.textViewTimePerRound );

		// Rows sit at 0.5, 2 and 3 steps, truncated to int. For a 40 px step that is 20, 80 and
		// 120 px.
		wordPackText.setTranslationY( (int) ( quarter_arrow_size * 0.5 ) );
		wordsPerRoundText.setTranslationY( quarter_arrow_size * 2 );
		timePerRoundText.setTranslationY( quarter_arrow_size * 3 );

		// loading new fonts for this activity
		Typeface textFont = Typeface.createFromAsset( getAssets(), "fonts/BRLNSDB.TTF" );
		wordPackText.setTypeface( textFont );
		wordsPerRoundText.setTypeface( textFont );
		timePerRoundText.setTypeface( textFont );

		wordsPerRoundText.setPadding( quarter_arrow_size, 0, quarter_arrow_size, 0 );

		TextView timePerRoundLabel = (TextView) findViewById( R.id.textViewTimePerRoundText );
		TextView wordsPerRoundLabel = (TextView) findViewById( R.id.textViewWordPerRoundText );

		timePerRoundLabel.setTypeface( textFont );
		wordsPerRoundLabel.setTypeface( textFont );

		// Each label sits half a step below its value row: 2.5 and 3.5 steps, or 100 and 140 px
		// for a 40 px step.
		timePerRoundLabel.setTranslationY( (int) ( quarter_arrow_size * 3.5 ) );
		wordsPerRoundLabel.setTranslationY( (int) ( quarter_arrow_size * 2.5 ) );

		timePerRoundLabel.setPadding( arrow_size, 0, arrow_size, 0 );
		wordsPerRoundLabel.setPadding( arrow_size, 0, arrow_size, 0 );

// ----------------------------------- BOTTOM BUTTONS AND GAP CODE START ------------------------------------

		playButton = (ImageButton) findViewById( R.id.imBtnPlayGameSetup );
		teamsButton = (ImageButton) findViewById( R.id.imBtnTeams );
		Space btwSpace = (Space) findViewById( R.id.lowBtnSeparator );

		params = teamsButton.getLayoutParams();
		params.width = arrow_size;
		params.height = arrow_size;
		teamsButton.setLayoutParams( params );

		ViewGroup.LayoutParams paramsSpace = btwSpace.getLayoutParams();
		// The gap between the teams and play buttons is half an arrow wide.
		paramsSpace.width = arrow_size / 2;
		btwSpace.setLayoutParams( paramsSpace );

		params = playButton.getLayoutParams();
		params.height = arrow_size;
		playButton.setLayoutParams( params );

		LinearLayout bottomCenterBtns = (LinearLayout) findViewById( R.id.layoutGameSetupCenterBottomBtns );
		bottomCenterBtns.setTranslationY( quarter_arrow_size * 2 );

// ----------------------------------- BOTTOM BUTTONS AND GAP CODE END ------------------------------------

		int horizontal_padding1 = (int) getResources().getDimension( R.dimen.activity_horizontal_margin );
		int vertical_padding = (int) ( quarter_arrow_size * 0.7 );
		int horizontal_padding2 = (int) getResources().getDimension( R.dimen.activity_horizontal_margin );
		background.setPadding( horizontal_padding1, vertical_padding, horizontal_padding2, 0 );
		// The toolbar is moved up by the same top padding given to the background, so it stays
		// flush with the top edge.
		toolbar.setTranslationY( -vertical_padding );

//--------------------------------  IMAGE AND BUTTON POSITIONING RELATIVE TO SCREEN SIZE CODE END  ----------------------------------------

		// interface is ready, set the text for the number of words per round
		wordsPerRoundText.setText( Integer.toString( gameData.wordsPerRound ) );
		// figure out the time text
		updateTimeText();

//-----------------------------------  SETUP CAST USER ROUTE SELECTION START  ----------------------------------------

		// Configure Cast device discovery
		mediaRouter = MediaRouter.getInstance( getApplicationContext() );
		// the callback will be set for every selection or de-selection of the route
		routeSelector = new MediaRouteSelector
				.Builder()
				.addControlCategory( com.google.android.gms.cast.CastMediaControlIntent.categoryForCast( getString( R.string.app_id ) ) )
				.build();
		// request discovery of the devices matching our route selector
		// our own app_id is used to filter the devices
		mediaRouter.addCallback( routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY );

//-----------------------------------  SETUP CAST USER ROUTE SELECTION END  ----------------------------------------
	}

	/**
	 ***************  GAME DATA READ AND REDIRECTION FAILSAFE LOGIC START  ***************************************************************************
	 */

	private void redirectToMainIfNotReady()
	{
		// Sends the user to MainActivity and closes this screen when the shared game data reports
		// it has not started.
		if( !gameData.isStarted() )
		{
			Intent mainActivity = new Intent( getApplicationContext(), MainActivity.class );
			startActivity( mainActivity );
			finish();
		}
	}

	/**
	 ***************  GAME DATA READ AND REDIRECTION FAILSAFE LOGIC END      ***************************************************************************
	 */

	private void startCastSession()
	{
		// Runs on every resume. No cast session means a new one is tried on the selected route. An
		// existing one switches the TV back to the setup screen.
		if( !isCastConnected() ) // start a new cast session
		{
			castDevice = CastDevice.getFromBundle( mediaRouter.getSelectedRoute().getExtras() ); // get the cast device
			// Route extras without a cast device, such as the default route, give null, and
			// nothing is started.
			if( castDevice != null )
			{
				progressDialog = ProgressDialog.show( this, getString( R.string.talking_to_tv_str ), getString( R.string.do_not_panic_str ), true );

				// the notification of the cast service opens this activity
				Intent pendingIntent = new Intent( getApplicationContext(), GoBackActivity.class );
				PendingIntent notifyPendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, pendingIntent, 0 );

				// notification settings passed to the cast service
				CastRemoteDisplayLocalService.NotificationSettings notificationSettings = new CastRemoteDisplayLocalService.NotificationSettings.Builder()
						.setNotificationPendingIntent( notifyPendingIntent ) // the activity opened from the notification
						.setNotificationTitle( "Cast-a-Draw!" ) // sets the notification title
						.setNotificationText( getString( R.string.click_to_resume_game_str ) ) // the other notification message
						.build(); // finishes building

				// here we actually set the custom presentation service for the cast receiver app
				// together with the notification settings defined above
				CastRemoteDisplayLocalService.startService( getApplicationContext(), PicPresentationService.class, // configures the custom presentation class for the secondary screen
						getString( R.string.app_id ),
						castDevice,
						notificationSettings, // specify the notification settings we defined above
						new CastRemoteDisplayLocalService.Callbacks() // specify the service callbacks
						{
							@Override public void a() // when the service appears to start, we turn off the progress dialog
							{
								// The dialog is dismissed only while this activity still exists.
								if( !isDestroyed() ) progressDialog.dismiss();
							}

							@Override public void a( Status status ) // when we get a service error, we start playing on the phone right away
							{
								Toast toast = Toast.makeText( getApplicationContext(), R.string.init_error, Toast.LENGTH_SHORT );

								// Falls back to the default route, so play continues on the phone.
								mediaRouter.selectRoute( mediaRouter.getDefaultRoute() );
								toast.show();
								castDevice = null;
							}
						} );
			}
		}
		else // change back to just the settings if we are already drawing the drawing device
		{
			PicPresentationService presentation = ( (PicPresentationService) CastRemoteDisplayLocalService.getInstance() );
			if( presentation != null && !presentation.stopped )
			{
				presentation.presentation.showGameSetup();
			}
		}
	}

//-----------------------------------  CAST SESSION END  ----------------------------------------

	@Override
	protected void onResume()
	{
		// Set before anything else so route callbacks during resume see this screen as active.
		resumed = true;  // setup phase started, this aids in reverting when the user cancels
		wordPackDatabase.openDatabase(); // if not open already

		super.onResume();
		// CRASH WHEN RETURING FROM 2ND DEV FAILSAFE.
		redirectToMainIfNotReady();

		// Every visit to this screen sets tvScreen back to 2.
		gameData.tvScreen = 2;

		startCastSession();
		updateWordPackText();

		Glide
				.with( this )
				.load( R.drawable.empty_screen_game_setup )
				.into( glassImage );

		// Drawables are loaded here and cleared in onPause. A new image on this screen needs both
		// steps.
		topRightArrow.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.green_arrow_btn_right ) );
		midRightArrow.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.green_arrow_btn_right ) );
		lowRightArrow.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.green_arrow_btn_right ) );

		topLeftArrow.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.green_arrow_btn_left ) );
		midLeftArrow.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.green_arrow_btn_left ) );
		lowLeftArrow.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.green_arrow_btn_left ) );

		playButton.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.play_button_start_screen ) );
		teamsButton.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.teams_btn ) );

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Also closed here, because an activity finished in onCreate gets no onPause.
		wordPackDatabase.dbHelper.close();
		// The router comes from the application context and outlives this activity, so the
		// callback must be removed.
		mediaRouter.removeCallback( routeCallback );
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		// close the underlying database if it is not already closed
		wordPackDatabase.dbHelper.close();

		super.onPause();

		// img deallocation
		glassImage.setImageDrawable( null );

		topRightArrow.setImageDrawable( null );
		midRightArrow.setImageDrawable( null );
		lowRightArrow.setImageDrawable( null );

		topLeftArrow.setImageDrawable( null );
		midLeftArrow.setImageDrawable( null );
		lowLeftArrow.setImageDrawable( null );

		playButton.setImageDrawable( null );
		teamsButton.setImageDrawable( null );
	}

	public void addWords( View view )
	{
		// No upper limit. saveAndPushSettings stores the new count and mirrors it to the TV.
		gameData.wordsPerRound = gameData.wordsPerRound + 1;
		wordsPerRoundText.setText( Integer.toString( gameData.wordsPerRound ) );
		saveAndPushSettings();
	}

	public void removeWords( View view )
	{
		// The word count never drops below 1. Settings are still saved when it is already 1.
		if( gameData.wordsPerRound > 1 )
		{
			gameData.wordsPerRound = gameData.wordsPerRound - 1;
			wordsPerRoundText.setText( Integer.toString( gameData.wordsPerRound ) );
		}
		saveAndPushSettings();
	}

	/**
	 * Steps by 30 seconds: 0:30 → 1:00 → 1:30. A seconds value other than 0 or 30 is left
	 * unchanged.
	 */
	public void addTime( View view )
	{
		int mins = gameData.roundMinutes;
		int secs = gameData.roundSeconds;

		if( secs == 0 )
		{
			secs = 30;
		}
		else if( secs == 30 )
		{
			mins += 1;
			secs = 0;
		}

		gameData.roundMinutes = mins;
		gameData.roundSeconds = secs;

		updateTimeText();
	}

	/**
	 * Steps down by 30 seconds: 1:30 → 1:00 → 0:30. With zero minutes nothing changes, so 0:30 is
	 * the lowest step reached.
	 */
	public void removeTime( View view )
	{
		int mins = gameData.roundMinutes;
		int secs = gameData.roundSeconds;

		if( secs == 30 && mins > 0 )
		{
			secs = 0;
		}
		else if( mins > 0 && secs == 0 )
		{
			mins -= 1;
			secs = 30;
		}

		gameData.roundMinutes = mins;
		gameData.roundSeconds = secs;

		updateTimeText();
	}

	private void updateTimeText()
	{
		// Seconds are zero-padded, so 1 minute and 0 seconds shows as "1:00".
		String time = gameData.roundMinutes + ":" + String.format( "%02d", gameData.roundSeconds );
		timePerRoundText.setText( time );
		saveAndPushSettings();
	}

	/**
	 * Sets the label before saving, because saveAndPushSettings sends the label text to the TV.
	 * The catch falls back to the first pack, so the list needs at least one entry.
	 */
	private void updateWordPackText()
	{
		try
		{
			wordPackText.setText( localizePackName( wordPacks.get( selectedWordPack ) ) );
		}
		catch( Exception e )
		{
			selectedWordPack = 0;
			wordPackText.setText( localizePackName( wordPacks.get( selectedWordPack ) ) );
		}
		saveAndPushSettings();
	}

	/**
	 * Only these exact English names get a native label. Any other name is returned unchanged. The
	 * database keeps the English names.
	 */
	private static String localizePackName( String packName )
	{
		if( packName.equals( "Dutch - 1" ) ) packName = "Nederlands - 1";
		else if( packName.equals( "Dutch - 2" ) ) packName = "Nederlands - 2";
		else if( packName.equals( "Spanish - 1" ) ) packName = "Español - 1";
		else if( packName.equals( "Czech - 1" ) ) packName = "Čeština - 1";
		else if( packName.equals( "Swedish - 1" ) ) packName = "Svenska - 1";
		else if( packName.equals( "Romanian - 1" ) ) packName = "Română - 1";
		else if( packName.equals( "German - 1" ) ) packName = "Deutsch - 1";

		return packName;
	}

	/**
	 * Stores all setup values and, when the presentation service is running and not stopped,
	 * copies the current labels to the TV. Call it after the phone labels are updated.
	 */
	private void saveAndPushSettings()
	{
		SharedPreferences.Editor editor = getSharedPreferences( "GAME_SETUP_PREFS", Context.MODE_PRIVATE ).edit();

		editor.putInt( "wordsPerGame", gameData.wordsPerRound );
		editor.putInt( "minutesPerGame", gameData.roundMinutes );
		editor.putInt( "secsPerGame", gameData.roundSeconds );
		editor.putInt( "selectedWordPack", selectedWordPack );
		editor.apply();

		///// DRAWING DEVICE NEEDS TO HAVE ACCURATE INFO EVEN IF THE USER SELECTS NEW PACKS /////

		// tell the tv about some of our local setting that may be different than the tv's settings
		PicPresentationService presentation = ( (PicPresentationService) CastRemoteDisplayLocalService.getInstance() );
		if( presentation != null )
		{
			// The TV gets the localized label shown on the phone, not the database pack name.
			String latestWordPackName = wordPackText.getText().toString();

			int wordsSetTV = gameData.wordsPerRound;
			int minsSetTV = gameData.roundMinutes;
			int secsSetTV = gameData.roundSeconds;

			if( !presentation.stopped )
			{
				presentation.wordPackText.setText( latestWordPackName );
				presentation.wordsPerRoundText.setText( presentation.getString( R.string.words_per_round_str ) + " " + wordsSetTV );
				presentation.timePerRoundText.setText( presentation.getString( R.string.time_per_round_str ) + " " + minsSetTV + ":" + String.format( "%02d", secsSetTV ) );
			}
		}
	}

	//-----------------------------------  MENU CODE START ----------------------------------------

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.ccast_menu, menu );
		MenuItem mCastItem = menu.findItem( R.id.media_route_menu_item );
		MediaRouteActionProvider mMediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider( mCastItem );
		// routeSelector is built in onCreate, which runs before the menu is created.
		mMediaRouteActionProvider.setRouteSelector( routeSelector );
		return true;
	}

	//-----------------------------------  MENU CODE END ------------------------------------------

	public void startGame( View view )
	{
		// The game gets the database pack name, not the localized label.
		String packName = wordPacks.get( selectedWordPack );

		gameData.currentTeam = 1;
		gameData.firstIndex = 0;
		gameData.secondIndex = 0;
		gameData.packName = packName;

		gameData.resetProgress();

		Intent drawActivity = new Intent( getApplicationContext(), DrawActivity.class );
		startActivity( drawActivity );

		// Finished so that Back from the drawing screen does not return here.
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// same as goBackToTeams()
		gameData.startGame();
		goToPictureActivity();
	}

	public void goBackToTeams( View view )
	{
		gameData.startGame();
		goToPictureActivity();
	}

	public void cycleWordPacks( View view )
	{
		int listBottom = 0;
		int listSize = wordPacks.size();
		int listTop = listSize - 1;

		// The tag comes from the layout. "cycle+" moves forward and any other tag moves back. Both
		// directions wrap: with 3 packs, 2 → 0 forward and 0 → 2 back.
		if( view.getTag().equals( "cycle+" ) )
		{
			if( selectedWordPack < listTop )
				++selectedWordPack;
			else if( selectedWordPack == listTop )
				selectedWordPack = listBottom;
		}
		else
		{
			if( selectedWordPack == listBottom )
				selectedWordPack = listTop;
			else if( selectedWordPack > 0 )
				--selectedWordPack;
		}
		updateWordPackText();
	}

	private void goToPictureActivity()
	{
		Intent picturePickActivity = new Intent( getApplicationContext(), PictureActivity.class );
		startActivity( picturePickActivity );
		finish();
	}
}
