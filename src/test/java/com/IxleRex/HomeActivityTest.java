/*
 * Builds HomeActivity through its full lifecycle. The test checks that the first child of its
 * content frame is a list of exactly these nine titles in order. It then checks that clicking
 * position 2, "Playlist 3", starts the activity named by its class.
 */
package com.IxleRex;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Test
	public void listsThePlaylistScreensAndStartsTheTappedOne()
	{
		HomeActivity home = Robolectric.buildActivity( HomeActivity.class ).setup().get();
		ListView list = (ListView) ( (android.view.ViewGroup) home.findViewById( android.R.id.content ) ).getChildAt( 0 );
		String[] titles = { "Playlist 1", "Playlist 2", "Playlist 3", "Playlist 5", "Playlist 6", "Playlist 8", "Playlist 9", "Playlist 10", "Playlist 11" };
		assertEquals( titles.length, list.getAdapter().getCount() );
		for ( int i = 0; i < titles.length; i++ )
			assertEquals( titles[i], list.getAdapter().getItem( i ) );
		// Position 2 is "Playlist 3", which must start Audio492403.
		list.performItemClick( null, 2, 2 );
		Intent started = shadowOf( home ).getNextStartedActivity();
		assertEquals( "com.IxleRex.Audio492403", started.getComponent().getClassName() );
	}
}
