package com.lorralio.sariswas;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook, shows
 * the action bar with the screen's title, and hands the toolbar's colours to the screen once its
 * views exist.
 */
public abstract class AndromoActivity extends Activity
{
	/** Finds out whether a screen has a parent screen to go up to. */
	public static class NavigationHelper
	{
		/** True when one of the screen's parent classes is an activity of the app other than itself. */
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			// Each parent name is relative to the package. A name that resolves to this same class
			// is skipped, so a screen never counts as its own parent.
			for (String name : activity.getParentClassNamesArray()) {
				String className = activity.getPackageName() + "." + name;
				if (!className.equals(activity.getClass().getName())) {
					try {
						// A class that loads but is not an Activity does not count as a parent.
						if (Activity.class.isAssignableFrom(Class.forName(className))) {
							return true;
						}
					}
					catch (ClassNotFoundException e) {
						// not a screen of this app
					}
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** The toolbar's colour, and the colour for text on it (-1: take it from the toolbar theme). */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The no-title feature has to be requested before super.onCreate and setContentView(). The
		// window refuses feature requests once content has been added.
		if (!isToolbarEnabled()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		// With the no-title feature there is no action bar, so the null check is needed.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.getPrimaryColor(this));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Colours are handed over here, after onCreate, so the views from setContentView() exist
		// when the screen applies them.
		onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), -1);
		// Posting to the decor view runs the ad load on a later turn of the main loop, after
		// creation has returned.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/** Called once the screen is laid out, so that an ad loads after the content. */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Final so that subclasses keep state through onRetainCustomNonConfigurationInstance instead.
	 * The default null keeps nothing.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up finishes this screen, going back to whatever is below it in the task, rather than
		// starting the parent. It is only handled when a parent is reachable.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
