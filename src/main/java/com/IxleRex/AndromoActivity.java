/*
 * Common base of the app's screens. onCreate initializes CacheSettings, lets the subclass lay out
 * the screen, installs the view with id toolbar as the support action bar and shows Up only when
 * isParentReachable says so. Subclasses supply the abstract hooks. onToolbarSwatchReady and
 * onDelayedAdLoad are empty hooks that run after creation and may be overridden. Up starts the
 * first name in getParentClassNamesArray with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.IxleRex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: lays out the screen through the subclass hook, installs the
 * toolbar as the action bar and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CacheSettings is initialized before the subclass's setContentView runs, so it is ready
		// for any code that layout step triggers.
		CacheSettings.init(this);
		setContentView();
		// findViewById finds the toolbar only because setContentView() ran just before and put it
		// in the view tree.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// runs once the subclass's onCreate has returned
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1, -1: no swatch
		onToolbarSwatchReady(-1, -1);
	}

	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * The subclass has inflated its menu already.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			// With no parent class name, Up falls through to the superclass handling.
			if (parents.length > 0) {
				Intent intent = new Intent();
				intent.setClassName(this, parents[0]);
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the parent in the
				// task and finishes the activities above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ActivityHelper {
		public ActivityHelper() {
		}

		public boolean isReachable(Activity a, String navStyle) {
			String[] parents = ((AndromoActivity) a).getParentClassNamesArray();
			// Reachable only when a parent is named and it is not the activity's own class. For
			// example, an activity whose class is the first parent in its own array gets false.
			return parents.length > 0 && !a.getClass().getName().equals(parents[0]);
		}
	}
}
