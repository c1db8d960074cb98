/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, fitting the width, the height or
 * both as chosen by the aspectFlags attribute. The constructor reads the flags, an optional
 * ancestor id and two multipliers once. onMeasure then subtracts padding from the offered size and
 * may cap it at a multiple of that ancestor's size. It passes EXACTLY specs derived from the
 * drawable to super.onMeasure, or the original specs when there is no drawable, no flag or no
 * positive intrinsic size.
 */
package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit values inside aspectFlags; a flag value of 3 sets both, so the drawable is scaled to fit
	 * inside both available dimensions.
	 */
	private static final int USE_WIDTH = 0x00000001;
	private static final int USE_HEIGHT = 0x00000002;
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Attributes absent from XML fall back to defaults: flags 0 (no ratio mode) and
		// multipliers of 1f.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & USE_WIDTH) == USE_WIDTH;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & USE_HEIGHT) == USE_HEIGHT;
		// NO_ID means no ancestor cap. It is also the sentinel checked before walking parents.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthMultiplier, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightMultiplier, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int extraWidth = getPaddingLeft() + getPaddingRight();
		final int extraHeight = getPaddingTop() + getPaddingBottom();

		double widthAvailable = widthSize - extraWidth;
		double heightAvailable = heightSize - extraHeight;

		// The ancestor search runs only when a multiplier differs from 1, so a parentId with both
		// multipliers at 1 adds no cap. The walk stops at the first ancestor with a matching id,
		// even if that ancestor has no layout params.
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				final View parentView = (View) parent;

				if (parentView.getId() == parentId) {
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A fixed positive layout size wins, since MATCH_PARENT and WRAP_CONTENT
						// are negative; otherwise the ancestor's last measured size is used.
						// Example: lp.width 400, multiplier 0.5 and padding 20 give 180, which
						// replaces an available width of 300; a cap of 0 or less is ignored.
						final double widthConstraint = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth())
								* widthRatio - extraWidth;
						final double heightConstraint = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight())
								* heightRatio - extraHeight;
						if (widthConstraint > 0 && widthAvailable > widthConstraint) {
							widthAvailable = widthConstraint;
						}
						if (heightConstraint > 0 && heightAvailable > heightConstraint) {
							heightAvailable = heightConstraint;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();

				if (width > 0 && height > 0) {
					// A LayoutParams.MATCH_PARENT (dimension) value will set the
					// dimension to the size of the measuredWidth (without accounting for padding).
					// With the case of when the drawable isn't taking up the entire canvas,
					// we won't want to make the measured dimensions larger then the available space.
					final double ratio = Math.min(Math.abs(widthAvailable / width), Math.abs(heightAvailable / height));

					// Example: a 200x100 drawable with 300x300 available gives ratio min(1.5, 3) =
					// 1.5, so the content is 300x150 plus padding; the +0.5 rounds to the nearest
					// pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (width * ratio + 0.5) + extraWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (height * ratio + 0.5) + extraHeight,
									MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (useWidthRatio) {
				final double width = drawable.getIntrinsicWidth();
				if (width > 0) {
					// The width keeps the parent's spec and the height follows it: 300 available
					// for a 200x100 drawable gives 300*100/200 = 150, plus vertical padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (widthAvailable * drawable.getIntrinsicHeight() / width + 0.5)
									+ extraHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (useHeightRatio) {
				final double height = drawable.getIntrinsicHeight();
				if (height > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (heightAvailable * drawable.getIntrinsicWidth() / height + 0.5) + extraWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
