/*
 * Checks under Robolectric how AppTextView takes its line height from text appearances: a themed
 * appearance, the order of the two lineHeight attributes, a theme reference, and an appearance
 * that sets none.
 */
package app.widget.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.platform.devicesync.installer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import styles.TextViewStyleables;

@RunWith(RobolectricTestRunner.class)
public class AppTextViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appliesTheAppearancesLineHeight() {
        context.setTheme(R.style.Theme_Installer);
        AppTextView view = new AppTextView(context, null, 0);
        view.setTextAppearance(context, context.getResources()
                .getIdentifier("TextAppearance.Installer.Body", "style", context.getPackageName()));

        // 24sp converted with the display metrics. getLineHeight returns an int, hence the
        // rounding.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, context.getResources().getDisplayMetrics());
        assertEquals(Math.round(expected), view.getLineHeight());
    }

    @Test
    public void androidLineHeightComesBeforeTheAppsOwn() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.lineHeight, "30px").addAttribute(2130903695, "40px").build();
        // Indexes 1 and 2 of the styleable are android:lineHeight and the app's lineHeight. Given
        // both, 30px from the first wins over 40px from the second.
        TypedArray values = context.obtainStyledAttributes(attrs, TextViewStyleables.textAppearance);

        assertEquals(30, AppTextView.resolveFirstDimension(context, values, 1, 2));
    }

    @Test
    public void resolvesAThemeReference() {
        context.setTheme(R.style.Theme_Installer);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.lineHeight, "?android:attr/listPreferredItemHeightSmall").build();
        // Resources.obtainAttributes applies no theme, so the reference stays unresolved in the
        // array and resolveFirstDimension has to resolve it through the context's theme. The 0.5
        // tolerance allows for rounding.
        TypedArray values = context.getResources().obtainAttributes(attrs, TextViewStyleables.textAppearance);

        TypedValue themed = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, themed, true);
        assertEquals(themed.getDimension(context.getResources().getDisplayMetrics()),
                AppTextView.resolveFirstDimension(context, values, 1, 2), 0.5f);
    }

    @Test
    public void appearanceWithoutLineHeightLeavesIt() {
        AppTextView view = new AppTextView(context, null, 0);
        TextView plain = new TextView(context);
        for (TextView each : new TextView[] {view, plain}) {
            each.setLineHeight(50);
            // This Material caption appearance sets no line height, so both views must keep the 50
            // set just above, whatever that yields.
            each.setTextAppearance(context, android.R.style.TextAppearance_Material_Caption);
        }

        assertEquals(plain.getLineHeight(), view.getLineHeight());
    }
}
