package com.dralerio.lagukenanganpanbers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A customized ImageView that can be constrained by the width or the height,
 * keeping the aspect ratio of its drawable fixed.
 *
 * Its available size can also be limited to a ratio of the size of an
 * ancestor view (given by resource id), taking padding into account.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from bits of one attribute; with both set the drawable is fitted inside the
     * available width and height.
     */
    private final boolean matchWidth,
                          matchHeight;
    /**
     * -1 means no reference ancestor, and then the ancestor search in onMeasure is skipped.
     */
    private final int ratioReferenceId;
    /**
     * Fractions of the reference ancestor's size. Both at 1.0 disable the limit even when a
     * reference id is set.
     */
    private final double widthRatio,
                         heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this (context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.AspectRatioImageView,
                                                      defStyle,
                                                      0);

        // matchDimension holds the match flags (1 = width, 2 = height).
        // If this attribute is not set it defaults to 0 (no matching)
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0)
                       & 1) == 1;

        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0)
                        & 2) == 2;

        // The default of -1 is the "no reference view" marker checked in onMeasure.
        ratioReferenceId = a.getResourceId(R.styleable.AspectRatioImageView_ratioReference,
                                           View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth,
                                        1.0f);

        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight,
                                         1.0f);

        // Every value is read into a field before the TypedArray is recycled.
        a.recycle();
    }

    /**
     * Measures the view, scaling it to the drawable's aspect ratio according
     * to the match flags.
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     *
     * @see android.view.View.MeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec),
                  heightMode = MeasureSpec.getMode(heightMeasureSpec),
                  widthSize = MeasureSpec.getSize(widthMeasureSpec),
                  heightSize = MeasureSpec.getSize(heightMeasureSpec),
                  horizontalPadding = getPaddingLeft () + getPaddingRight(),
                  verticalPadding = getPaddingTop() + getPaddingBottom();

        // This is the space left for content after padding. It goes negative when the padding
        // exceeds the spec size.
        double width = widthSize - horizontalPadding,
               height = heightSize - verticalPadding;

        /*
         * if a reference view is set and one of the ratios differs from 1,
         * find the reference view among the ancestors by its resource id
         * and read its width and height. Then limit the width and/or height
         * of this view by the width and height ratios respectively */
        if (ratioReferenceId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // The walk ends at the first parent that is not a View, so an id that no ancestor has
            // leaves width and height unchanged.
            View parent = getParent() instanceof View ? (View)getParent() : null;

            while (parent != null) {

                if (parent.getId() == ratioReferenceId) {

                    ViewGroup.LayoutParams layoutParameters = parent.getLayoutParams();

                    if (layoutParameters != null) {

                        // A positive fixed layout size takes precedence. match_parent and
                        // wrap_content are negative, so the ancestor's last measured size is used
                        // instead. Example: reference 1000, widthRatio 0.5, padding 20 gives
                        // desiredWidth 480.
                        double referenceWidth = layoutParameters.width > 0 ? layoutParameters.width : parent.getMeasuredWidth(),
                               desiredWidth = referenceWidth * widthRatio - horizontalPadding,
                               referenceHeight,
                               desiredHeight;

                        if (layoutParameters.height > 0) {

                            referenceHeight = layoutParameters.height;

                        } else {

                            referenceHeight = parent.getMeasuredHeight();
                        }

                        desiredHeight = referenceHeight * heightRatio - verticalPadding;

                        // The limit only ever shrinks the space. A non-positive desired size, such
                        // as one from an unmeasured ancestor, is ignored.
                        if (desiredWidth > 0 & width > desiredWidth) {

                            width = desiredWidth;
                        }

                        if (desiredHeight > 0 & height > desiredHeight) {

                            height = desiredHeight;
                        }
                    }

                    // Only the nearest ancestor carrying the id is used.
                    break;
                }

                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            if (matchWidth && matchHeight) {

                /*
                 * case 1:
                 * this view has been configured to both match the height and
                 * the width.
                 *
                 * to do that we get the width ratio available/image as well as the
                 * height ratio available/image; then take the minimum of them to
                 * scale the view whilst preserving the aspect ratio of the drawable
                 */
                double dW =  d.getIntrinsicWidth(),
                       dH =  d.getIntrinsicHeight(),
                       horizontalRatio,
                       verticalRatio;

                // Drawables without an intrinsic size report -1, so those fall back to default
                // measuring.
                if (dW > 0 && dH > 0) {

                    horizontalRatio = Math.abs(width / dW);
                    verticalRatio = Math.abs(height / dH);

                    // The smaller ratio keeps the drawable inside both dimensions. Example: space
                    // 400x300 and drawable 200x100 give ratios 2 and 3, so 2 is used and the
                    // content is 400x200.
                    double ratio = Math.min(horizontalRatio, verticalRatio);

                    // Adding .5 rounds to the nearest pixel before truncation. Padding is added
                    // back because an EXACTLY spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dW * ratio + .5) + horizontalPadding,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)(dH * ratio + .5) + verticalPadding,
                                                                MeasureSpec.EXACTLY));

                } else {

                    // non-sensical measurements
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (matchWidth) {

                /*
                 * case 2:
                 * matching the width but not the height. The height follows
                 * from the available width and the drawable's aspect ratio.
                 */
                double dW =  d.getIntrinsicWidth();

                if (dW >  0) {

                    double dH = d.getIntrinsicHeight();

                    // The width spec passes through, limited to the width above. Example: width
                    // 300 with a 600x400 drawable gives a height of 200 plus vertical padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, widthMode),
                                    MeasureSpec.makeMeasureSpec((int)(width * dH / dW + .5) + verticalPadding,
                                                                MeasureSpec.EXACTLY));

                 } else {

                    //meaningless
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {

                /*
                 * case 3:
                 * matching the height but not the width. This case behaves like
                 * case 2, but the roles have been reversed.
                 */
                double dH =  d.getIntrinsicHeight();

                if (dH >  0) {

                    double dW = d.getIntrinsicWidth();

                    // This mirrors the width case. Example: height 200 with a 600x400 drawable
                    // gives a width of 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(height * dW / dH + .5) + horizontalPadding,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)height + verticalPadding, heightMode));

                 } else {

                    //meaningless
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {

                /*
                 * case 4:
                 * matching none; this case returns a call to the ImageView base
                 * class
                 */
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {

            /*
             * case 5:
             * no drawable set; behaves like case 4
             */
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
