/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the layout attributes once into final fields. onMeasure can first cap the free content area to a
 * fraction of a chosen ancestor's size. It then derives the free side, or both sides, from the
 * drawable's ratio and measures with EXACTLY specs. With no drawable, no fixed side or a
 * non-positive intrinsic size, it measures with the parent's specs.
 */
package com.dorvivia.IslamicDuaMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fixHeight;
	private final boolean fixWidth;
	private final double heightRatio;
	private final int ratioTargetId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// mode flags: bit 1 keeps the width, bit 2 keeps the height
		fixWidth  = (a.getInt(R.styleable.AspectRatioImageView_aspectFix, 0) & 1) == 1;
		// Example: aspectFix 1 keeps the width only, 2 keeps the height only, 3 sets both flags
		// and fits the drawable inside the area.
		fixHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFix, 0) & 2) == 2;

		// A value of -1 means no target, and onMeasure then skips the ancestor cap.
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding   = getPaddingTop() + getPaddingBottom();

		// Content size without padding; this is what the ratios are applied to, and padding is
		// added back to each spec built below.
		double w = widthSize - horizontalPadding;
		double h = heightSize - verticalPadding;

		// limit the available size to a fraction of the target ancestor's size
		if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View ancestor = (View) getParent();

			while (ancestor != null) {
				if (ancestor.getId() == ratioTargetId) {
					final ViewGroup.LayoutParams lp = ancestor.getLayoutParams();

					// A positive lp.width is a fixed pixel size; otherwise the ancestor's last
					// measured width is used. Example: lp.width 400, widthRatio 0.5, padding 20
					// gives 180. A null lp gives -1, which leaves that side uncapped.
					final double targetW = lp != null ?
						lp.width > 0 ? lp.width * widthRatio - horizontalPadding :
							ancestor.getMeasuredWidth() * widthRatio - horizontalPadding : -1;
					final double targetH = lp != null ?
						lp.height > 0 ? lp.height * heightRatio - verticalPadding :
							ancestor.getMeasuredHeight() * heightRatio - verticalPadding : -1;

					// The cap only ever shrinks the area, never grows it.
					if (targetH > 0 && h > targetH) h = targetH;
					if (targetW > 0 && w > targetW) w = targetW;

					break;
				}

				ancestor = (View) ancestor.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (fixWidth && fixHeight) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();

				if (dw > 0 && dh > 0) {
					// The smaller scale keeps the drawable inside both sides. Example: area
					// 300x200, drawable 100x100 gives sx 3, sy 2, s 2, so 200x200 plus padding;
					// the +0.5 rounds to nearest.
					final double sx = Math.abs(w / dw);
	   				final double sy = Math.abs(h / dh);
	   				final double s = Math.min(sx, sy);
	      			super.onMeasure(
	      					MeasureSpec.makeMeasureSpec((int) (s * dw + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
				   			MeasureSpec.makeMeasureSpec((int) (s * dh + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {
				final double dw = d.getIntrinsicWidth();

				if (dw > 0) {
					// Width comes from the parent spec; height is w*dh/dw. Example: w 300,
					// drawable 200x100 gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (w * d.getIntrinsicHeight() / dw + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {
				final double dh = d.getIntrinsicHeight();

				if (dh > 0) {
					// Mirror of the width case: width is h*dw/dh, and the height spec is passed
					// through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (h * d.getIntrinsicWidth() / dh + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
