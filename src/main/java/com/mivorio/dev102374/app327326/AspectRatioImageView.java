package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capping the space it may
 * use at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final   boolean   adjustWidth;
	private final   boolean   adjustHeight;
	private final   int       parentId;
	private final   double    widthRatio;
	private final   double    heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray    ta    = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjustDimension is a bit set: bit 1 adjusts width, bit 2 adjusts height, so a value of 3
		// adjusts both.
		this.adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 1) == 1;
		this.adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 2) == 2;
		// -1 means no ancestor limit; onMeasure then skips the ancestor search.
		this.parentId    = ta.getResourceId(R.styleable.AspectRatioImageView_boundingAncestor, -1);
		this.widthRatio  = ta.getFloat(R.styleable.AspectRatioImageView_boundingFractionHorizontal, 1.0f);
		this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_boundingFractionVertical, 1.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int   widthMode          = MeasureSpec.getMode(widthMeasureSpec);
		int   heightMode         = MeasureSpec.getMode(heightMeasureSpec);
		int   widthSize          = MeasureSpec.getSize(widthMeasureSpec);
		int   heightSize         = MeasureSpec.getSize(heightMeasureSpec);
		int   horizontalPadding  = getPaddingLeft() + getPaddingRight();
		int   insetPaddingHeight = getPaddingTop()  + getPaddingBottom();
		// Content-area limits, with padding removed; padding is added back when the final specs
		// are built. An unspecified height (in a vertical scroll container) sets no limit.
		double maxWidth          = MeasureSpec.getSize(widthMeasureSpec)  - horizontalPadding;
		double maxHeight         = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec) - insetPaddingHeight;
		
		// If an ancestor id is given, limit the available size to a fraction of that
		// ancestor's size (whichever limit is smaller is kept for each axis).
		
		if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			for (ViewParent viewParent = getParent(); viewParent instanceof View; viewParent = viewParent.getParent())
			{
				View  parent = (View) viewParent;
				
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams  plp = parent.getLayoutParams();
					
					if (plp != null)
					{
						double  pMaxWidth = 0;
						double  pMaxHeight = 0;
						
						// A fixed layout size is preferred over the measured one. Example: width
						// 400, ratio 0.5, padding 20 gives a limit of 180.
						if (plp.width > 0)
							pMaxWidth = plp.width * this.widthRatio - horizontalPadding;
						else
							pMaxWidth = parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
						
						if (plp.height > 0)
							pMaxHeight = plp.height * this.heightRatio - insetPaddingHeight;
						else
							pMaxHeight = parent.getMeasuredHeight() * this.heightRatio - insetPaddingHeight;
						
						// A limit that is not positive is ignored, so the spec-based limit is
						// kept.
						if (pMaxHeight > 0 && maxHeight > pMaxHeight)
							maxHeight = pMaxHeight;
						
						if (pMaxWidth > 0 && maxWidth > pMaxWidth)
							maxWidth = pMaxWidth;
					}
					break;
				}
			}
		}
		
		// Is there a drawable?

		Drawable  d  = getDrawable();
		
		if (d == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
		{
			if (this.adjustWidth && this.adjustHeight)
			{
				// Adjusting both width and height: scale by whichever ratio is smaller.
				
				double  tw = d.getIntrinsicWidth(); 
				double  th = d.getIntrinsicHeight(); 
				
				// Drawables with no intrinsic size fall back to normal measuring, which also
				// avoids dividing by zero.
				if (tw <= 0 || th <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					double  wr = Math.abs(maxWidth / tw);
					double  hr = Math.abs(maxHeight / th);
					// Example: drawable 200x100 in 300x300 gives wr 1.5, hr 3, r 1.5, so the
					// content is 300x150. The +0.5 rounds to the nearest pixel.
					double  r  = Math.min(wr, hr);

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (tw * r + 0.5), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(insetPaddingHeight + (int) (th * r + 0.5), MeasureSpec.EXACTLY)
					);
				}
			}
			else if (this.adjustWidth)
			{
				// Width is kept; height follows the drawable's aspect ratio.
				
				double  tw = d.getIntrinsicWidth(); 

				if (tw <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					double  h  = d.getIntrinsicHeight(); 
					
					// Height = maxWidth * h / tw. Example: maxWidth 300 with a 200x100 drawable
					// gives a content height of 150; the width is maxWidth, so an ancestor's cap keeps the ratio.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (maxWidth + 0.5), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(insetPaddingHeight + (int) (maxWidth * h / tw + 0.5), MeasureSpec.EXACTLY)
					);
				}
			}
			else if (this.adjustHeight)
			{
				// Height is kept; width follows the drawable's aspect ratio.
				
				double  th = d.getIntrinsicHeight(); 

				if (th <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					double  w  = d.getIntrinsicWidth(); 
					
					// Width = w * maxHeight / th, rounded. The incoming height spec is kept.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (w * maxHeight / th + 0.5), MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				}
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
