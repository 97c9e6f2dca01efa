/*
 * Measures an ImageView so that its drawable keeps its width-to-height ratio, by resizing one or
 * both sides. The constructor reads four styled-attribute values once into final fields. onMeasure
 * starts from the spec size minus padding and may cap it by a fraction of a chosen ancestor's
 * size. It then hands ImageView's own measuring exact specs derived from the drawable's intrinsic
 * size. Without a drawable, a usable intrinsic size or an adjust flag, the incoming specs pass
 * through unchanged.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@code ImageView} that adjusts its bounds to preserve the aspect
 * ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {

   //-----------------------------------------------------------------------
   // Instance variables (setup from attributes)
   //-----------------------------------------------------------------------

   private final boolean adjustHeight;
   private final boolean adjustWidth;
   private final int parentViewId;
   private final double widthFactor;
   private final double heightFactor;

   //-----------------------------------------------------------------------
   // Constructor
   //-----------------------------------------------------------------------

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      final TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);

      // Index 0 is a bit set: bit 1 turns on height adjustment and bit 2 width adjustment, so a
      // value of 3 adjusts both sides.
      int typeInt = a.getInt(0, 0);
      adjustHeight = (typeInt & 1) == 1;
      adjustWidth = (typeInt & 2) == 2;

      // -1 means no ancestor is named, which turns off the ancestor limit in onMeasure.
      parentViewId = a.getResourceId(2, -1);

      // Both factors default to 1.0, and while both stay at 1.0 the ancestor search is skipped
      // even if an ancestor id is set.
      widthFactor = a.getFloat(3, 1.0f);

      heightFactor = a.getFloat(1, 1.0f);

      // The TypedArray is recycled only after every value has been copied into the final fields.
      a.recycle();
   }

   //-----------------------------------------------------------------------
   // Callback & Overridden Methods
   //-----------------------------------------------------------------------

   /**
    * @param widthMeasureSpec the width
    * @param heightMeasureSpec the height
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      double measuredWidth, measuredHeight;

      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      int paddingW = getPaddingLeft() + getPaddingRight();
      int paddingH = getPaddingTop() + getPaddingBottom();

      // This is the space left for the drawable itself, and it goes negative when padding exceeds
      // the spec size.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

      if (parentViewId != -1 && (widthFactor != 1.0f || heightFactor != 1.0f)) {
         ViewParent parent = getParent();
         View parentView;
         // The topmost parent is not a View, so the walk stops there
         while ((parentView = parent instanceof View ? (View)parent : null) != null) {
            if (parentView.getId() == parentViewId) {
               ViewGroup.LayoutParams lp = parentView.getLayoutParams();
               if (lp != null) {
                  // A positive layout size wins, while match_parent and wrap_content are negative
                  // and fall back to the ancestor's last measured size. With an ancestor 400 wide,
                  // widthFactor 0.5 and 20 px of padding, the limit is 180, which replaces a
                  // maxWidth of 280.
                  double widthLimit = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                  widthLimit = widthLimit * widthFactor - paddingW;
                  double heightLimit = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();
                  heightLimit = heightLimit * heightFactor - paddingH;
                  // The limit can only shrink the space, and a non-positive limit, such as one
                  // from an ancestor not yet measured, is ignored.
                  if (widthLimit > 0 && maxWidth > widthLimit) {
                     maxWidth = widthLimit;
                  }
                  if (heightLimit > 0 && maxHeight > heightLimit) {
                     maxHeight = heightLimit;
                  }
               }
               // The search ends at the nearest ancestor with the id, even when its layout params
               // are null.
               break;
            }
            parent = parentView.getParent();
         }
      }

      Drawable drawable = getDrawable();
      if (drawable != null) {
         if (adjustHeight && adjustWidth) {
            double iW = drawable.getIntrinsicWidth();
            double iH = drawable.getIntrinsicHeight();
            if (iW > 0 && iH > 0) {
               double sX = Math.abs(maxWidth / iW);
               double sY = Math.abs(maxHeight / iH);
               // The smaller scale fits both sides: a 200x100 drawable in 300x100 gives sX 1.5 and
               // sY 1.0, so it is sized 200x100 plus padding. Math.abs keeps the scale
               // non-negative when padding pushed a maximum below zero.
               double scaling = Math.min(sX, sY);
               // Adding 0.5 before the int cast rounds to the nearest pixel.
               measuredWidth = (int) (iW * scaling + 0.5) + paddingW;
               measuredHeight = (int) (iH * scaling + 0.5) + paddingH;
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)measuredHeight, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (adjustHeight) {
            final double w = drawable.getIntrinsicWidth();
            if (w > 0) {
               // Height follows the available width: a 200x100 drawable with maxWidth 300 gives a
               // factor of 0.5 and a height of 150 plus vertical padding, while the width spec
               // passes through untouched.
               final double factor = (double)drawable.getIntrinsicHeight() / w;
               final double width = maxWidth;
               final double height = (int)(width * factor + 0.5) + paddingH;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (adjustWidth) {
            final double h = drawable.getIntrinsicHeight();
            if (h > 0) {
               // This mirrors the height case: a 100x200 drawable with maxHeight 300 gives a width
               // of 150 plus horizontal padding.
               final double factor = (double)drawable.getIntrinsicWidth() / h;
               final double height = maxHeight;
               final double width = (int)(height * factor + 0.5) + paddingW;
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY), heightMeasureSpec);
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
