package com.IxleRex;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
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
 * and writes target/screen-NAME.png. Run with: mvn -q test -Dtest=StartApp [-Dscreen=Audio548043]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	private final Map<String, Service> services = new HashMap<>();

	@Test
	public void start() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
		Activity activity = Robolectric.buildActivity( HomeActivity.class ).setup().get();
		String screen = System.getProperty( "screen", "" );
		if ( !screen.isEmpty() )
		{
			String[] classes = activity.getResources().getStringArray( R.array.home_screen_classes );
			int row = Arrays.asList( classes ).indexOf( "com.IxleRex." + screen );
			ListView list = findList( activity.getWindow().getDecorView() );
			list.performItemClick( list.getChildAt( row ), row, row );
			Intent started = shadowOf( activity ).getNextStartedActivity();
			for ( String name : new String[] { "AudioService", "AudioCacheService" } )
				bindable( name );
			activity = Robolectric.buildActivity( Class.forName( started.getComponent().getClassName() ).asSubclass( Activity.class ), started ).setup().get();
			for ( int i = 0; i < 40; i++ )
			{
				runStartedServices();
				shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 250 ) );
				Thread.sleep( 25 );
			}
		}
		printTexts( activity.getWindow().getDecorView(), "" );
		View root = activity.getWindow().getDecorView();
		root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
		root.layout( 0, 0, 480, 800 );
		Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		File file = new File( "target/screen-" + ( screen.isEmpty() ? "home" : screen ) + ".png" );
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "screenshot: " + file.getAbsolutePath() );
	}

	private Service bindable( String name ) throws Exception
	{
		Service service = service( name );
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindService(
				new ComponentName( "com.IxleRex", "com.IxleRex." + name ), service.onBind( new Intent() ) );
		return service;
	}

	private Service service( String name ) throws Exception
	{
		Service service = services.get( name );
		if ( service == null )
		{
			service = Robolectric.buildService( Class.forName( "com.IxleRex." + name ).asSubclass( Service.class ) ).create().get();
			services.put( name, service );
		}
		return service;
	}

	/** The system's part: each started service intent reaches an instance of its service. */
	private void runStartedServices() throws Exception
	{
		Intent intent;
		while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
			if ( intent.getComponent() != null )
				service( intent.getComponent().getShortClassName().replace( ".", "" ) ).onStartCommand( intent, 0, 1 );
	}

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
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			System.out.println( indent + ( (TextView) view ).getText() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				printTexts( ( (ViewGroup) view ).getChildAt( i ), indent );
	}
}
