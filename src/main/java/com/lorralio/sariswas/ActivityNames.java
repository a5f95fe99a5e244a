package com.lorralio.sariswas;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's activities, by their index in activity_000_classes. */
public class ActivityNames
{
	static String getTitle(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// Out-of-range indexes skip the lookup. Array entries are class names relative to the
		// package: "Player" becomes the package name plus ".Player".
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's name
			}
		}
		// An unknown class also lands here and gets the app's own label.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
