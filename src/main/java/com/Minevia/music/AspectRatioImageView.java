/*
 * Sizes an ImageView so its drawable keeps its proportions, fitting one or both sides to the space
 * on offer and optionally capping that space at a fraction of a chosen ancestor. The constructor
 * reads a keep-aspect bit mask, the ancestor id and two ratios from XML attributes once. onMeasure
 * turns the incoming specs into content-size limits, lowers them with the ancestor cap, then
 * rewrites one or both specs as EXACTLY before ImageView measures. Without a drawable, a keep flag
 * or a finite limit, the original specs pass through.
 */
package com.Minevia.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int keepAspect = a.getInt(R.styleable.AspectRatioImageView_keepAspect, 0);
        // keepAspect is a bit mask: bit 1 derives the height from the width limit, bit 2 derives
        // the width from the height limit, and 3 sets both, which fits the drawable inside both
        // limits.
        keepAspectWidth = (keepAspect & 1) == 1;
        keepAspectHeight = (keepAspect & 2) == 2;
        // NO_ID means no ancestor limit, so the ancestor search below is skipped.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        // Both ratios default to 1, and with both at 1 the ancestor cap is skipped even when
        // relativeTo is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Recycled only after every attribute has been read; the array must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        final int wmode = MeasureSpec.getMode(wspec);
        final int hmode = MeasureSpec.getMode(hspec);
        final int wsize = MeasureSpec.getSize(wspec);
        final int hsize = MeasureSpec.getSize(hspec);
        // Padding is taken off the limits so they describe content size, and it is added back
        // whenever an EXACTLY spec is built; AT_MOST and EXACTLY sizes both act as limits.
        final int wpad = getPaddingLeft() + getPaddingRight();
        final int hpad = getPaddingTop() + getPaddingBottom();
        // An unspecified side, as in a scrolling list, sets no limit.
        double limitwidth = wmode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : wsize - wpad;
        double limitheight = hmode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : hsize - hpad;
        // Limit the size to a fraction of the ancestor with the given id
        if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up to the nearest ancestor with the id, stopping early at the first parent
            // that is not a View, such as the view root.
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof View) {
                    final View ancestor = (View) parent;
                    if (ancestor.getId() == relativeToId) {
                        final ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                        if (lp != null) {
                            // A positive layout width is a fixed pixel size; otherwise, as for the
                            // negative MATCH_PARENT and WRAP_CONTENT, the ancestor's last measured
                            // width is used. Example: lp.width 400, widthRatio 0.5 and 20 of
                            // padding give a maxwidth of 180.
                            final double parentwidth = (lp.width > 0 ? lp.width : ancestor.getMeasuredWidth());
                            final double maxwidth = parentwidth * widthRatio - wpad;
                            final double maxheight;
                            if (lp.height > 0) {
                                maxheight = lp.height * heightRatio - hpad;
                            } else {
                                maxheight = ancestor.getMeasuredHeight() * heightRatio - hpad;
                            }
                            // The cap can only lower a limit, and a cap of zero or less, as from
                            // an ancestor not yet measured, is ignored.
                            if (maxwidth > 0 && limitwidth > maxwidth) {
                                limitwidth = maxwidth;
                            }
                            if (maxheight > 0 && limitheight > maxheight) {
                                limitheight = maxheight;
                            }
                        }
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        final Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(wspec, hspec);
        } else {
            double factor;
            if (keepAspectWidth && keepAspectHeight) {
                final int dwidth = d.getIntrinsicWidth();
                final int dheight = d.getIntrinsicHeight();
                // With both limits infinite there is nothing to scale against; one infinite limit
                // is fine because min then picks the finite factor.
                if (dwidth <= 0 || dheight <= 0 || (Double.isInfinite(limitwidth) && Double.isInfinite(limitheight))) {
                    super.onMeasure(wspec, hspec);
                } else {
                    // The smaller factor fits both limits. Example: limits 300 by 400 and a 100 by
                    // 50 drawable give factors 3 and 8, so content of 300 by 150. abs keeps the
                    // factor positive when padding exceeds the spec size.
                    factor = Math.min(Math.abs(limitwidth / dwidth), Math.abs(limitheight / dheight));
                    // Adding 0.5 before the int cast rounds the scaled size to the nearest pixel.
                    wspec = MeasureSpec.makeMeasureSpec((int) (0.5 + dwidth * factor) + wpad, MeasureSpec.EXACTLY);
                    hspec = MeasureSpec.makeMeasureSpec((int) (0.5 + dheight * factor) + hpad, MeasureSpec.EXACTLY);
                    super.onMeasure(wspec, hspec);
                }
            } else if (keepAspectWidth) {
                final int dwidth = d.getIntrinsicWidth();
                final int dheight = d.getIntrinsicHeight();
                if (dwidth <= 0 || Double.isInfinite(limitwidth)) {
                    super.onMeasure(wspec, hspec);
                } else {
                    // The width spec is kept as given and only the height is fixed. Example:
                    // limitwidth 300 with a 200 by 100 drawable gives a height of 150 plus
                    // padding.
                    hspec = MeasureSpec.makeMeasureSpec((int) (0.5 + limitwidth * dheight / dwidth) + hpad, MeasureSpec.EXACTLY);
                    super.onMeasure(wspec, hspec);
                }
            } else if (keepAspectHeight) {
                final int dwidth = d.getIntrinsicWidth();
                final int dheight = d.getIntrinsicHeight();
                if (dheight <= 0 || Double.isInfinite(limitheight)) {
                    super.onMeasure(wspec, hspec);
                } else {
                    // Mirror of the width case: the height spec stays and the width is limitheight
                    // scaled by the drawable's width over its height.
                    wspec = MeasureSpec.makeMeasureSpec((int) (0.5 + limitheight * dwidth / dheight) + wpad, MeasureSpec.EXACTLY);
                    super.onMeasure(wspec, hspec);
                }
            } else {
                super.onMeasure(wspec, hspec);
            }
        }
    }
}
