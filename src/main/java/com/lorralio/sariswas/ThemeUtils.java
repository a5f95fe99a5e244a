package com.lorralio.sariswas;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public class ThemeUtils
{
	/** The colour a theme attribute names, or 0 when it names none. */
	static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// Inline colour values are used as they are.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// Other values, such as colour state lists, are looked up by their resourceId.
		return context.getResources().getColor(value.resourceId, context.getTheme());
	}

	/** The resource (such as a style) a theme attribute names, or 0. */
	static int getThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is false so the reference is kept, and data holds the style's resource id.
		return (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) ? value.data : 0;
	}

	static Context getThemedContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	static int getPrimaryColor(Context context)
	{
		return getAttrColor(context, R.attr.colorPrimary);
	}

	/** The theme's accent colour, or the given colour when it has none. */
	static int getAccentColor(Context context, int color)
	{
		TypedValue value = new TypedValue();
		// The attribute is checked first so that a theme without an accent gives the fallback
		// instead of 0.
		return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) ? getAttrColor(context, android.R.attr.colorAccent) : color;
	}
}
