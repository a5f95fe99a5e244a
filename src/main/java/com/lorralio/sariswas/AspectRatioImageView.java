package com.lorralio.sariswas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that can use its drawable's aspect ratio to control the view bounds.
 * The view's width and height can be adjusted based on the drawable's rect.
 * The view bounds can also be limited to a ratio of an anchor ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
	///////////////////////
	//  Member Variables //
	///////////////////////

	private final boolean adjustWidth;
	private final boolean adjustHeight;

	private final int anchorId;
	private final double widthRatio;
	private final double heightRatio;


	/////////////////
	//  Realizers  //
	/////////////////

	/**
	 * Constructor.
	 * 
	 * @param context The Context being used in the creation operation.
	 * @param attrs The set of custom attributes for this object.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context The Context being used in the creation operation.
	 * @param attrs The set of custom attributes for this object.
	 * @param defStyle Default style to apply to this object.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 of the adjust attribute enables width adjustment and bit 0x02 enables height
		// adjustment. Both may be set at once.
		adjustWidth   = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		adjustHeight  = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// -1 means no anchor, and onMeasure then skips the ancestor search.
		anchorId      = a.getResourceId(R.styleable.AspectRatioImageView_anchor, -1);
		widthRatio    = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio   = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}


	///////////////////////
	//  Other Overrides  //
	///////////////////////

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ancestor walk only runs when a ratio differs from 1.0, because a ratio of 1.0 on
		// both axes never tightens the bounds.
		if(anchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			ViewParent item = this.getParent();
			while(item instanceof View)
			{
				View view = (View)item;
				if(view.getId() == anchorId)
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if(params != null)
					{
						// A positive layout width takes priority over the measured width. For
						// example, an anchor of 400 px with ratio 0.5 and 20 px padding gives a
						// limit of 180.
						double anchorWidth = ((params.width > 0) ? params.width : view.getMeasuredWidth()) * widthRatio - hPadding;
						double anchorHeight = ((params.height > 0) ? params.height : view.getMeasuredHeight()) * heightRatio - vPadding;
						// Anchor limits can only shrink the size, never grow it. A limit of zero
						// or less is ignored.
						if(anchorWidth > 0 && measuredWidth > anchorWidth)
							measuredWidth = anchorWidth;
						if(anchorHeight > 0 && measuredHeight > anchorHeight)
							measuredHeight = anchorHeight;
					}
					break;
				}
				item = view.getParent();
			}
		}

		Drawable drawable = getDrawable();		
		if(drawable != null)
		{
			if(adjustWidth && adjustHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so they fall back to normal
				// measuring.
				if(drawableWidth > 0 && drawableHeight > 0)
				{
					// The smaller factor makes the drawable fit inside both bounds. For example, a
					// 300x200 box and a 100x50 drawable give min(3, 4) = 3, so the result is
					// 300x150 plus padding.
					double factor = Math.min(Math.abs(measuredWidth / drawableWidth), Math.abs(measuredHeight / drawableHeight));
					// Adding 0.5 before the int cast rounds half up, since these values are
					// non-negative.
					int newWidth = ((int)((drawableWidth * factor) + 0.5)) + hPadding;
					int newHeight = ((int)((drawableHeight * factor) + 0.5)) + vPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(adjustWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				if(drawableWidth > 0)
				{
					double drawableHeight = drawable.getIntrinsicHeight();
					// The width spec is kept as given, and the height follows the drawable's
					// aspect ratio.
					int newHeight = ((int)((((measuredWidth * drawableHeight) / drawableWidth) + 0.5))) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(adjustHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0)
				{
					double drawableWidth = drawable.getIntrinsicWidth();
					// The height spec is kept as given, and the width follows the drawable's
					// aspect ratio.
					int newWidth = ((int)((((measuredHeight * drawableWidth) / drawableHeight) + 0.5))) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
