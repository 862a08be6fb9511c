package com.miletia.trainsound.trainhorn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView ImageView} that resizes itself automatically to contain the
 * whole image, preserving the aspect ratio. Normally, an ImageView will try to fill the entire
 * width of its parent, and/or the entire height of its parent. This AspectRatioImageView can
 * instead stick to the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from one bit mask attribute. With both set, the image scales to fit inside
	 * both limits; with one set, only that dimension drives the other.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int parentViewId;
	
	private final double heightRatio;
	private final double widthRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
				defStyle, 0);
		
		// Bit 1 fits the width, bit 2 fits the height.
		fitWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
		fitHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
		
		// View.NO_ID means the attribute is absent, which turns off the ancestor search in
		// onMeasure.
		parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId,
				View.NO_ID);
		
		// Both ratios default to 1. The ancestor limit is applied only when at least one ratio
		// differs from 1.
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		// All attribute values must be read before this call, since the array is handed back for
		// reuse.
		styledAttrs.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    	int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	int horizontalPadding = getPaddingLeft() + getPaddingRight();
    	int verticalPadding = getPaddingTop() + getPaddingBottom();
    	
    	// Limits exclude padding. Padding is added back when the EXACTLY specs are built, so the
    	// image area alone is scaled.
    	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    	
    	// Walks up to the first ancestor with the given ID. If none matches, the walk stops at the
    	// root, whose parent is not a View, and the spec sizes stay the limits.
    	if(parentViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
    		View parent = getParent() instanceof View ? (View) getParent() : null;
    		while(parent != null) {
    			if(parent.getId() == parentViewId) {
    				ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
    				if(parentLayoutParams != null) {
    					// A fixed layout size is positive. MATCH_PARENT and WRAP_CONTENT are
    					// negative, so the ancestor's measured size is used instead, which can be
    					// 0 before its first layout.
    					double parentMaxWidth = parentLayoutParams.width > 0 ? 
    							parentLayoutParams.width : parent.getMeasuredWidth();
    					parentMaxWidth = (parentMaxWidth * widthRatio) - horizontalPadding;
    					double parentMaxHeight = parentLayoutParams.height > 0 ? 
    							parentLayoutParams.height : parent.getMeasuredHeight();
    					parentMaxHeight = (parentMaxHeight * heightRatio) - verticalPadding;
    					// The ancestor can only shrink a limit, never enlarge it. A non-positive
    					// result is ignored. Example: width 400, ratio 0.5, padding 20 gives 180.
    					if(parentMaxWidth > 0 && maxWidth > parentMaxWidth)
    						maxWidth = parentMaxWidth;
    					if(parentMaxHeight > 0 && maxHeight > parentMaxHeight)
    						maxHeight = parentMaxHeight;
    				}
    				break;
    			}
    			parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
    		}
    	}
    	
    	Drawable d = this.getDrawable();
        if(d != null) {
        	if(fitWidth && fitHeight) {
        		// Fit to given parent's width/height.
        		double w = (double) d.getIntrinsicWidth();
        		double h = (double) d.getIntrinsicHeight();
        		if(w > 0 && h > 0) {
	        		// Example: limits 300x200 and a 600x300 image give min(0.5, 0.667) = 0.5, so
	        		// the view is 300x150. abs keeps the factor non-negative when padding exceeds
	        		// the spec size.
	        		double scaleFactor = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
	        		// Adding 0.5 before truncating rounds to the nearest pixel.
	        		int width = (int) (scaleFactor * w + 0.5);
	        		int height = (int) (scaleFactor * h + 0.5);
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
	        				MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
	        		return;
        		}
        		// Fall back to default behavior if cannot fit to both width and height of parent.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else if(fitWidth) {
        		// Fit to the given parent's width.
        		double w = (double) d.getIntrinsicWidth();
        		if(w > 0) {
	        		double h = (double) d.getIntrinsicHeight();
	        		// The width spec passes through unchanged. Example: max width 300 and a
	        		// 400x200 image give height 150.
	        		int height = (int) (maxWidth * h / w + 0.5);
	        		super.onMeasure(widthMeasureSpec, 
	        				MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
	        		return;
        		}
        		// Fall back to default behavior if cannot fit to parent's width.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else if(fitHeight) {
        		// Fit to the given parent's height.
        		double h = (double) d.getIntrinsicHeight();
        		if(h > 0) {
	        		double w = (double) d.getIntrinsicWidth();
	        		// The height spec passes through unchanged. Example: max height 100 and a
	        		// 400x200 image give width 200.
	        		int width = (int) (maxHeight * w / h + 0.5);
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
	        				heightMeasureSpec);
	        		return;
        		}
        		// Fall back to default behavior if cannot fit to parent's height.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else {
        		// Fall back to default behavior because aspect ratio setting not specified.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
		} else {
			// Fall back to default behavior because there is no drawable.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
