package com.IxleRex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens (home_screen_titles) and starts the matching
 * home_screen_classes entry on a tap. Every screen's Up navigation leads back here.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		ListView list = new ListView( this );
		list.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1,
				getResources().getStringArray( R.array.home_screen_titles ) ) );
		list.setOnItemClickListener( this );
		setContentView( list );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		startActivity( new Intent().setClassName( this, getResources().getStringArray( R.array.home_screen_classes )[position] ) );
	}
}
