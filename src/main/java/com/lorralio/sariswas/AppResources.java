package com.lorralio.sariswas;

/** Resource arrays that views read by index. */
public class AppResources
{
	public static class Styleable
	{
		/** 0 adjust flags (width 1, height 2), 1 height ratio, 2 anchor id, 3 width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
