package com.torlavel.dennycaknan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** An ImageView that sizes itself to its drawable's aspect ratio. The available size may be limited
 * by a scaled size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	/** Whether to adjust the height of this view to fit its aspect-ratio width. */
	private final boolean scaleHeightToWidth;
	/** Whether to adjust the width of this view to fit its aspect-ratio height. */
	private final boolean scaleWidthToHeight;
	/** The id of the associated view, used by onMeasure to determine a width and/or height scale factor. */
	private final int relativeToId;
	/** The ratio of this view's width to the associated view's width.
	 * <p>
	 *     This value is only used if {@link #relativeToId} specifies a valid id.
	 * </p>
	 */
	private final double widthRatio;
	/** The ratio of this view's height to the associated view's height.
	 * <p>
	 *     This value is only used if {@link #relativeToId} specifies a valid id.
	 * </p>
	 */
	private final double heightRatio;

	/** Instantiates a new AspectRatioImageView with the given context and attribute set, and default style 0. */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/** Instantiates a new AspectRatioImageView with the given context, attribute set, and style. */
	public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);
		// The scale attribute is a flag set: 1 = scale height to width, 2 = scale width to height
		scaleHeightToWidth = (arr.getInt(R.styleable.AspectRatioImageView_scale, 0) & 1) == 1;
		scaleWidthToHeight = (arr.getInt(R.styleable.AspectRatioImageView_scale, 0) & 2) == 2;
		// View.NO_ID means no ancestor is used, and the size limit below is skipped.
		relativeToId = arr.getResourceId(R.styleable.AspectRatioImageView_relativeToId, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		arr.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int wPadding = getPaddingLeft() + getPaddingRight();
		int hPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
		// If we have a relative ancestor view, limit the available size to its scaled size
		if ((relativeToId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			// Only the nearest ancestor with a matching id is used. If none matches, the limits
			// stay as the measure spec gave them.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View p = (View) parent;
				if (p.getId() == relativeToId) {
					ViewGroup.LayoutParams rParams = p.getLayoutParams();
					if (rParams != null) {
						// An explicit layout size is preferred, because the ancestor's measured
						// size may still be from an earlier pass. Example: width 400, ratio 0.5,
						// padding 20 gives rW = 180.
						double rW = rParams.width > 0 ? (rParams.width * widthRatio) - wPadding : (p.getMeasuredWidth() * widthRatio) - wPadding;
						double rH = rParams.height > 0 ? (rParams.height * heightRatio) - hPadding : (p.getMeasuredHeight() * heightRatio) - hPadding;
						// The ancestor only ever shrinks the limits. A result of zero or less is
						// ignored.
						if ((rW > 0) && (maxWidth > rW)) {
							maxWidth = rW;
						}
						if ((rH > 0) && (maxHeight > rH)) {
							maxHeight = rH;
						}
					}
					break;
				}
			}
		}
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		} else if (!scaleHeightToWidth && !scaleWidthToHeight) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		} else if (scaleHeightToWidth && scaleWidthToHeight) {
			double w = d.getIntrinsicWidth();
			double h = d.getIntrinsicHeight();
			// Drawables without an intrinsic size report values of zero or less, so default
			// measuring is used for them.
			if ((w <= 0) || (h <= 0)) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				// Fit inside maxWidth/maxHeight, keeping the drawable's aspect ratio
				double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
				int fitW = (int)((w * scale) + 0.5); fitW += wPadding;
				int fitH = (int)((h * scale) + 0.5); fitH += hPadding;
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(fitW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(fitH, MeasureSpec.EXACTLY));
			}

		} else if (scaleHeightToWidth) {
			double w = d.getIntrinsicWidth();
			if (w <= 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				double h = d.getIntrinsicHeight();
				// Calculate height based on aspect ratio
				int fitH = (int)((maxWidth * h / w) + 0.5); fitH += hPadding;
				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(fitH, MeasureSpec.EXACTLY));
			}

		} else {// scaleWidthToHeight
			double h = d.getIntrinsicHeight();
			if (h <= 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				double w = d.getIntrinsicWidth();
				// Calculate width based on aspect ratio
				int fitW = (int)((maxHeight * w / h) + 0.5); fitW += wPadding;
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(fitW, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			}

		}
	}
}
