/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, optionally within a fraction
 * of a chosen ancestor's size. The constructor reads the styled attributes once into final fields.
 * onMeasure first shrinks the available width and height to the ancestor limit. It then derives
 * one or both dimensions from the drawable's intrinsic size and passes exact specs to ImageView's
 * onMeasure. With no drawable, no adjustment flag or no usable intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so no default style attribute supplies values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustToDrawable is a bit field in which bit 1 enables adjustWidth and bit 2 enables
        // adjustHeight; a value of 3 sets both, and the default 0 sets neither.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustToDrawable, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustToDrawable, 0) & 2) == 2;
        // A value of -1 means no ancestor limit. The ratios default to 1.0, and onMeasure skips
        // the ancestor search unless an id is set and at least one ratio differs from 1.0.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorHeightRatio, 1.0f);
        a.recycle();
    }
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are the sizes left for the content once padding is removed; the padding is added
        // back when the exact specs are built.
        double calculatedWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double calculatedHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (this.parentId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                // The search walks up the ancestors until it finds the view whose id matches. If
                // none matches before the root, whose parent is no view, the limits stay unchanged.
                if (parent.getId() == this.parentId) {
                    double calculatedMaxWidth;
                    double parentWidth;
                    double parentHeight;
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed size; otherwise it is a special value
                        // such as match_parent or wrap_content, so the ancestor's measured width
                        // is used instead. For example, a measured width of 400 with widthRatio
                        // 0.5 and 20 of padding gives a limit of 180.
                        if (lp.width > 0) {
                            calculatedMaxWidth = lp.width * this.widthRatio;
                        } else {
                            calculatedMaxWidth = parent.getMeasuredWidth() * this.widthRatio;
                        }
                        if (lp.height > 0) {
                            parentHeight = lp.height * this.heightRatio;
                        } else {
                            parentHeight = parent.getMeasuredHeight() * this.heightRatio;
                        }
                        parentWidth = calculatedMaxWidth - paddingWidth;
                        parentHeight -= paddingHeight;
                        // The limits only shrink the sizes and never grow them, and a non-positive
                        // limit is ignored.
                        if (parentHeight > 0.0d && calculatedHeightSize > parentHeight) {
                            calculatedHeightSize = parentHeight;
                        }
                        if (parentWidth > 0.0d && calculatedWidthSize > parentWidth) {
                            calculatedWidthSize = parentWidth;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            double desiredWidth;
            double desiredHeight;
            double intrinsicWidth;
            double intrinsicHeight;
            if (this.adjustWidth && this.adjustHeight) {
                desiredWidth = d.getIntrinsicWidth();
                desiredHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size, such as a plain color, report -1, and no
                // ratio can be formed from that.
                if (desiredWidth <= 0.0d || desiredHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Taking the smaller scale keeps both sides inside the available box. With 300x300
                // available and a 100x50 drawable, the scales are 3 and 6, so 3 is used and the
                // view becomes 300x150 plus padding; adding 0.5 before the int cast rounds to the
                // nearest pixel.
                double ratio = Math.min(Math.abs(calculatedWidthSize / desiredWidth), Math.abs(calculatedHeightSize / desiredHeight));
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((desiredWidth * ratio) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((desiredHeight * ratio) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
                return;
            } else if (this.adjustWidth) {
                // The width spec is kept and the height follows it: a width of 300 with a 100x50
                // drawable gives 300*50/100 = 150, plus padding.
                intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((calculatedWidthSize * d.getIntrinsicHeight()) / intrinsicWidth) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.adjustHeight) {
                // The mirror case keeps the height and derives the width, so a height of 150 with
                // a 100x50 drawable gives a width of 300.
                intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((calculatedHeightSize * d.getIntrinsicWidth()) / intrinsicHeight) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
