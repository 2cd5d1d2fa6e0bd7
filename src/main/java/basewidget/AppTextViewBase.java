package basewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The base text view of the app's text widgets. */
public class AppTextViewBase extends TextView {
    /**
     * Only this three-argument constructor exists, so subclasses must pass a default style
     * attribute.
     */
    public AppTextViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
