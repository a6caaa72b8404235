// Stand-in for androidx.constraintlayout's ConstraintLayout (an AAR that Maven leaves off the class
// path here). It lays out what this app's layouts use: each child constrained to the parent on both
// axes (its top may instead follow a sibling's bottom), placed by its horizontal and vertical bias
// inside the padding with its margins; a 0dp side fills its constraints.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = 0;
        int maxH = 0;
        int innerW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int top = topOf(lp);
            int innerH = MeasureSpec.getSize(heightMeasureSpec) - top - getPaddingBottom();
            child.measure(lp.width == 0
                            ? MeasureSpec.makeMeasureSpec(Math.max(0, innerW - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY)
                            : getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
                    lp.height == 0
                            ? MeasureSpec.makeMeasureSpec(Math.max(0, innerH - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY)
                            : getChildMeasureSpec(heightMeasureSpec, top + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height));
            maxW = Math.max(maxW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        setMeasuredDimension(
                resolveSize(maxW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int top = topOf(lp);
            // This stub centres every shown child between the padding edges by its bias, whatever
            // constraints it declares, unlike the library's ConstraintLayout, which places a child
            // with no constraints at its top-left corner.
            int x = getPaddingLeft() + lp.leftMargin
                    + Math.round(lp.horizontalBias * (width - w - lp.leftMargin - lp.rightMargin));
            int y = top + lp.topMargin
                    + Math.round(lp.verticalBias * (height + getPaddingTop() - top - h - lp.topMargin - lp.bottomMargin));
            child.layout(x, y, x + w, y + h);
        }
    }

    /** Where a child's vertical space starts: the padding, or the bottom of the sibling it follows. */
    private int topOf(LayoutParams lp) {
        View above = lp.topToBottom != LayoutParams.UNSET ? findViewById(lp.topToBottom) : null;
        if (above == null || above.getVisibility() == GONE) return getPaddingTop();
        LayoutParams alp = (LayoutParams) above.getLayoutParams();
        return topOf(alp) + alp.topMargin + above.getMeasuredHeight();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only the two biases and layout_constraintTop_toBottomOf are read in this stub;
            // start, end and bottom constraints, chains and ratios are ignored, whereas the
            // library applies them.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstraintLayout_Layout);
            horizontalBias = a.getFloat(R.styleable.ConstraintLayout_Layout_layout_constraintHorizontal_bias, horizontalBias);
            verticalBias = a.getFloat(R.styleable.ConstraintLayout_Layout_layout_constraintVertical_bias, verticalBias);
            topToBottom = a.getResourceId(R.styleable.ConstraintLayout_Layout_layout_constraintTop_toBottomOf, UNSET);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
