/*
 * Sizes an image view so its drawable keeps its proportions during measurement. The constructor
 * reads XML attributes once: which dimensions to adjust, an optional ancestor id, and two scale
 * ratios. onMeasure starts from the spec sizes minus padding. It can cap those sizes at the
 * ancestor's size scaled by the ratios. It then builds EXACTLY specs from the drawable's intrinsic
 * size, and any dimension not adjusted keeps its incoming spec.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

//
// Image view that sizes itself to its drawable's aspect ratio, optionally
// capped by a scaled size of a given ancestor view.
//
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor whose scaled size caps this view, or View.NO_ID when no cap applies.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit set. Bit 1 adjusts the width and bit 2 adjusts the height, so a value
		// of 3 adjusts both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;   // 0x01   - bitwise AND
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;  // 0x02   - bitwise AND
		// View.NO_ID means no capping ancestor. onMeasure checks for this value.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// Both ratios default to 1.0, and onMeasure treats a 1.0/1.0 pair as no cap even when an
		// ancestor id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingSizeWidth = getPaddingLeft() + getPaddingRight();
		final int paddingSizeHeight = getPaddingTop() + getPaddingBottom();

		double newSpecSizeWidth;
		double newSpecSizeHeight;

		// The spec mode is not consulted here, so the size minus padding is used as the content
		// size for EXACTLY, AT_MOST and UNSPECIFIED alike.
		newSpecSizeWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingSizeWidth;
		newSpecSizeHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingSizeHeight;

		if (ratioParentId == View.NO_ID || (widthRatio == 1.0f && heightRatio == 1.0f)) {
			// do nothing
		} else {
			ViewParent current = getParent();
			// The walk ends at the window's root, which is not a View.
			while (current instanceof View) {
				View currentParent = ((View) current);
				if (currentParent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = currentParent.getLayoutParams();
					if (lp != null) {
						// A positive layout width in pixels wins; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's measured width is used instead, which is
						// 0 before its first measure.
						double parentWidth = lp.width > 0 ? lp.width : currentParent.getMeasuredWidth();
						double parentHeight = lp.height > 0 ? lp.height : currentParent.getMeasuredHeight();

						// Example: ancestor 1000 px wide, widthRatio 0.5, horizontal padding 20
						// gives a cap of 480 for the content width.
						parentWidth *= widthRatio;
						parentWidth -= paddingSizeWidth;

						parentHeight *= heightRatio;
						parentHeight -= paddingSizeHeight;

						// The cap only shrinks a size, and a non-positive cap (such as from an
						// unmeasured ancestor) is ignored.
						if (parentWidth > 0 && newSpecSizeWidth > parentWidth) {
							newSpecSizeWidth = parentWidth;
						}
						if (parentHeight > 0 && newSpecSizeHeight > parentHeight) {
							newSpecSizeHeight = parentHeight;
						}
					}

					// Only the nearest ancestor with the matching id is used; if it has no layout
					// params, no cap is applied.
					break;
				}

				current = currentParent.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// With both bits set, one uniform scale fits the drawable inside the box; for
					// example, a 480x300 box and a 200x100 drawable give scales 2.4 and 3.0, so
					// 2.4 is used and the content becomes 480x240.
					double scaleFactor = Math.min(Math.abs(newSpecSizeWidth / intrinsicWidth),
						Math.abs(newSpecSizeHeight / intrinsicHeight));

					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel,
					// and padding is added back because specs include it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + (scaleFactor * intrinsicWidth)) + paddingSizeWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (0.5 + (scaleFactor * intrinsicHeight)) + paddingSizeHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so they fall back to ordinary
					// ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {

				final double intrinsicHeight = drawable.getIntrinsicHeight();
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The height follows from the content width; for example, width 480 and a
					// 200x100 drawable give 0.5 + 240, which is cast to 240 before vertical
					// padding is added.
					double scaledHeight = 0.5 + (newSpecSizeWidth * intrinsicHeight / intrinsicWidth);
					// The width spec goes through unchanged, so an ancestor cap on width shows up
					// only in the derived height.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) scaledHeight + paddingSizeHeight, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustHeight) {

				final double intrinsicHeight = drawable.getIntrinsicHeight();
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicHeight > 0) {
					// The mirror of the width case: the width is derived from the content height,
					// and the height spec is passed through.
					double scaledWidth = 0.5 + (newSpecSizeHeight * intrinsicWidth / intrinsicHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) scaledWidth + paddingSizeWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				// With adjust 0, measuring is plain ImageView behaviour.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
