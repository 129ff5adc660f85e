/*
 * Drives the app like a user on a simulated device, then captures one screen. start launches
 * HomeActivity and may click the home-list row whose class name matches the screen property. It
 * routes bind requests to service instances that are created once and kept in the services map,
 * then builds the activity that the click asked to start. run advances the main looper while
 * runStartedServices hands each queued startService intent to those same instances, so binds and
 * start commands reach a single object per service. Finally the activity's view tree, or the
 * latest dialog's, is printed by printTexts and drawn at 480x800 into a PNG.
 */
package com.IxleRex;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric plays the device and the system. It launches the launcher
 * activity, or with -Dscreen=AudioNNNNNN taps through home to that screen, hands the screen's service
 * bindings and started services to real instances of the app's own services, prints the texts shown
 * and writes target/screen-NAME.png. Run with: mvn -q test -Dtest=StartApp [-Dscreen=Audio548043 [-Dtrack=0] [-Dinfo=0]];
 * -Dtrack taps that row of the screen's list; -Dinfo=N picks Track info in row N's long-press menu and
 * shows the dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	/**
	 * Keyed by the short class name, for example "AudioService". It holds one instance per service
	 * class for the whole run.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/** The screens bind AudioCacheService with one of these; Robolectric also lists a bind as a started service. */
	private final Intent[] cacheBinds = { new Intent( RuntimeEnvironment.getApplication(), AudioCacheService.class ),
			new Intent( "com.IxleRex.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class ) };

	@Test
	public void start() throws Exception
	{
		// Every media source the player opens reports a 60000 ms duration and a zero preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
		Activity activity = Robolectric.buildActivity( HomeActivity.class ).setup().get();
		String screen = System.getProperty( "screen", "" );
		if ( !screen.isEmpty() )
		{
			String[] classes = activity.getResources().getStringArray( R.array.home_screen_classes );
			// The position in the resource array is used as both the list position and the id. The
			// screen name must therefore match an entry exactly once the package prefix is added.
			int row = Arrays.asList( classes ).indexOf( "com.IxleRex." + screen );
			ListView list = findList( activity.getWindow().getDecorView() );
			list.performItemClick( list.getChildAt( row ), row, row );
			// Robolectric records the activity start instead of performing it. The activity is
			// built further down from this captured intent.
			Intent started = shadowOf( activity ).getNextStartedActivity();
			Application app = RuntimeEnvironment.getApplication();
			// The binders are registered before the next activity is built, so binds made while it
			// starts up already get the real services. AudioCacheService is matched per intent,
			// since the screens bind it with two different intents.
			shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, AudioService.class ), service( "AudioService" ).onBind( null ) );
			for ( Intent bind : cacheBinds )
				shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind, bind.getComponent(), service( "AudioCacheService" ).onBind( null ) );
			// Passing the started intent gives the screen the same extras the click supplied.
			activity = Robolectric.buildActivity( Class.forName( started.getComponent().getClassName() ).asSubclass( Activity.class ), started ).setup().get();
			// Lets posted callbacks and background work triggered by the screen's start-up run.
			run();
			// The track property is an adapter position. Clicking that row is followed by another
			// run so that whatever the click starts can proceed.
			String track = System.getProperty( "track", "" );
			if ( !track.isEmpty() )
			{
				( (RecyclerView) activity.findViewById( R.id.recycler ) ).findViewHolderForAdapterPosition( Integer.parseInt( track ) ).itemView.performClick();
				run();
			}
		}
		View root = activity.getWindow().getDecorView();
		String info = System.getProperty( "info", "" );
		if ( !info.isEmpty() )
		{
			// Builds the context menu the way a long press would, then dispatches the item whose
			// title matches the Track info string.
			ContextMenuBuilder menu = new ContextMenuBuilder( activity );
			( (RecyclerView) activity.findViewById( R.id.recycler ) ).findViewHolderForAdapterPosition( Integer.parseInt( info ) ).itemView.createContextMenu( menu );
			for ( int i = 0; i < menu.size(); i++ )
				if ( activity.getString( R.string.audio_context_menu_track_info ).contentEquals( menu.getItem( i ).getTitle() ) )
					activity.onContextItemSelected( menu.getItem( i ) );
			run();
			// From here on, the printed texts and the screenshot come from the dialog instead of
			// the activity.
			root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		}
		printTexts( root, "" );
		// Measuring and laying out at exactly 480x800 makes the drawn tree match the bitmap's
		// size.
		root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
		root.layout( 0, 0, 480, 800 );
		Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		// The path is relative to the working directory, so a target folder must exist there or
		// the stream fails to open.
		File file = new File( "target/screen-" + ( screen.isEmpty() ? "home" : screen ) + ".png" );
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "screenshot: " + file.getAbsolutePath() );
	}

	private Service service( String name ) throws Exception
	{
		// A service is created lazily, and create() runs its onCreate only on first use.
		Service service = services.get( name );
		if ( service == null )
		{
			service = Robolectric.buildService( Class.forName( "com.IxleRex." + name ).asSubclass( Service.class ) ).create().get();
			services.put( name, service );
		}
		return service;
	}

	/** Lets the app run for about ten seconds, handing on what it starts. */
	private void run() throws Exception
	{
		// Forty steps of 250 ms make ten seconds of simulated looper time. The short real sleep in
		// each step gives background threads a chance to post their results.
		for ( int i = 0; i < 40; i++ )
		{
			runStartedServices();
			shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 250 ) );
			Thread.sleep( 25 );
		}
	}

	/** The system's part: each started service intent reaches an instance of its service. */
	private void runStartedServices() throws Exception
	{
		Intent intent;
		// Drains the started-service queue. Intents without a component are skipped, as are the
		// two cache binds, which Robolectric also lists as started. A short class name such as
		// ".SetRingtoneService" loses its dot to become the map key; the call passes flags 0 and
		// start id 1.
		while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
			if ( intent.getComponent() != null && !intent.filterEquals( cacheBinds[0] ) && !intent.filterEquals( cacheBinds[1] ) )
				service( intent.getComponent().getShortClassName().replace( ".", "" ) ).onStartCommand( intent, 0, 1 );
	}

	/**
	 * Depth-first search that returns the first ListView it meets, or null if the tree holds none.
	 */
	private static ListView findList( View view )
	{
		if ( view instanceof ListView )
			return (ListView) view;
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
			{
				ListView found = findList( ( (ViewGroup) view ).getChildAt( i ) );
				if ( found != null )
					return found;
			}
		return null;
	}

	private static void printTexts( View view, String indent )
	{
		// A hidden view's whole subtree is skipped. The indent is passed on unchanged, so the
		// output is a flat list of texts.
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			System.out.println( indent + ( (TextView) view ).getText() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				printTexts( ( (ViewGroup) view ).getChildAt( i ), indent );
	}
}
