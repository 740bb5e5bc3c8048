package com.valvaLin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that can maintain its aspect ratio, while fitting within
 * whatever size parent it's attached to.  The default fill mode is for the image to
 * fill the maximum parent space rectangle, even if it means distorting the image aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Inflating from XML passes defStyle 0, so only the attributes and theme supply values.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		
		// The fill mode: bit 1 fits the width, bit 2 fits the height
		int mode = arr.getInt(R.styleable.AspectRatioImageView_fillMode, 0);
		fitWidth = ((mode & 1) == 1);
		fitHeight = ((mode & 2) == 2);
		
		// The ancestor whose size caps this view; View.NO_ID means no ancestor is searched.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// The width ratio scales the ancestor's width and the height ratio its height; if both stay at 1.0 the
		// ancestor is never consulted.
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		arr.recycle();
	}

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		@SuppressWarnings("unused")
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Fit math works on the content area; padding is added back into the final specs.
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		double w = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingX);
		double h = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingY);
		
		if (((parentId != View.NO_ID) && ((widthRatio != 1.0d) || (heightRatio != 1.0d)))) {
			ViewParent vp = getParent();
			while ((vp != null) && (vp instanceof View)) {
				final View pView = (View) vp;
				if (pView.getId() == parentId) {
					final ViewGroup.LayoutParams lp = pView.getLayoutParams();
					if (lp != null) {
						double maxWidth, maxHeight;
						// Only an explicit positive layout size is used; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured size is used instead.
						// Example: lp.width 400, ratio 0.5, padding 20 gives a 180 cap.
						if (lp.width > 0) {
							maxWidth = ((double) lp.width) * widthRatio - paddingX;
						} else {
							maxWidth = (double) pView.getMeasuredWidth() * widthRatio - paddingX;
						}
						if (lp.height > 0) {
							maxHeight = ((double) lp.height) * heightRatio - paddingY;
						} else {
							maxHeight = (double) pView.getMeasuredHeight()* heightRatio - paddingY;
						}
						// Caps only shrink the available space, and a cap of zero or less is
						// ignored.
						if ((maxWidth > 0.0d) && (w > maxWidth)) {
							w = maxWidth;
						}
						if ((maxHeight > 0.0d) && (h > maxHeight)) {
							h = maxHeight;
						}
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				} else {							
					ViewParent nextParent = pView.getParent();
					vp = (nextParent instanceof View) ? nextParent : null;
				}
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				
				if ((intrinsicWidth > 0.0d) && (intrinsicHeight > 0.0d)) {
					// Taking the smaller factor makes both sides fit. Example: 300x300 space,
					// 200x100 image gives factors 1.5 and 3, so 300x150 plus padding.
					final double factorW = Math.abs(w / intrinsicWidth);
					final double factorH = Math.abs(h / intrinsicHeight);
					final double factor = Math.min(factorW, factorH);

					// Adding 0.5 before the int cast rounds non-negative sizes to nearest.
					final double width = intrinsicWidth * factor + 0.5d;
					final double height = intrinsicHeight * factor + 0.5d;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width + paddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) height + paddingY, MeasureSpec.EXACTLY));
				} else {
					// If any problem with image or display size, default to stretching
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else if (fitWidth) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				if (intrinsicWidth > 0.0d) {
					double intrinsicHeight = (double) d.getIntrinsicHeight();
					
					// Width spec passes through unchanged. Example: w 300, image 200x100 gives
					// height 150.
					final double height = w * intrinsicHeight / intrinsicWidth + 0.5d;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) height + paddingY, MeasureSpec.EXACTLY));
				} else {
					// If any problem with image or display size, default to stretching
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else if (fitHeight) {
				double intrinsicHeight = (double) d.getIntrinsicHeight();			
				if (intrinsicHeight > 0.0d) {
					double intrinsicWidth = (double) d.getIntrinsicWidth();
				
					// Height spec passes through unchanged; width follows the image ratio.
					final double width = h * intrinsicWidth / intrinsicHeight + 0.5d;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width + paddingX, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					// If any problem with image or display size, default to stretching
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else { // Stretch: fill the whole rectangle, don't maintain aspect ratio
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		
		// Without a drawable there is no ratio to keep, so default measuring applies.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
