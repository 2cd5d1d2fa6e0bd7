package app.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import basewidget.AppTextViewBase;
import styles.TextViewStyleables;
import theme.ThemeUtils;

public final class AppTextView extends AppTextViewBase {

    /** Returns the first of the given attributes that yields a dimension, or -1.
     *  Theme attribute references are resolved against the context's theme. */
    public static int resolveFirstDimension(Context ctx, TypedArray attrs, int... indices) {
        int resolved = -1;
        // The loop stops at the first attribute that yields a dimension of 0 or more, so earlier
        // indices take priority over later ones.
        for (int i = 0; i < indices.length && resolved < 0; i++) {
            int index = indices[i];
            TypedValue tv = new TypedValue();
            // A theme reference such as ?attr/x cannot be read as a dimension directly, so its
            // target is looked up in the context's theme.
            if (attrs.getValue(index, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
                TypedArray tmp = ctx.getTheme().obtainStyledAttributes(new int[]{tv.data});
                // -1 marks "no dimension" here, which keeps resolved negative so the loop goes on
                // to the next attribute.
                resolved = tmp.getDimensionPixelSize(0, -1);
                // The temporary TypedArray is recycled right after the read, since it is not used
                // again.
                tmp.recycle();
            } else {
                resolved = attrs.getDimensionPixelSize(index, -1);
            }
        }
        return resolved;
    }

    @Override
    public final void setTextAppearance(Context ctx, int resId) {
        super.setTextAppearance(ctx, resId);
        // A boolean theme attribute decides whether the appearance's line height is applied.
        if (ThemeUtils.resolveBoolean(ctx, 2130904064, true)) {
            TypedArray styledTA = ctx.getTheme().obtainStyledAttributes(resId, TextViewStyleables.textAppearance);
            // Indices 1 and 2 are positions in TextViewStyleables.textAppearance, not attribute
            // ids; the first one that resolves wins.
            int lineHeight = resolveFirstDimension(getContext(), styledTA, 1, 2);
            styledTA.recycle();
            // A negative result means neither attribute gave a dimension, so the line height set
            // by super is left unchanged.
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }

    public AppTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
