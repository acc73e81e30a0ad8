/*
 * Inflates the SDK's layouts under the theme from ThemeProvider and checks the custom views in
 * them. These are the CS menu buttons, the drawn circle close button, generated login buttons,
 * bounce buttons and checkbox, the round crop view, and FragmentContainerView's progress. drawAt
 * gives a view an exact size, lays it out and draws it into a bitmap. Values computed during
 * measure, layout or draw can then be read from the view's fields, which the tests access
 * directly.
 */
package com.dranoto.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.resource.ThemeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Wrapping the application in the SDK theme lets the attributes the layouts take from the
     * theme resolve.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), ThemeProvider.getThemeResId());

    private View inflate(int layout) {
        // A null root inflates the layout without a parent, so its root's layout_ attributes are
        // not applied.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    private static void drawAt(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view's own layout attributes ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A bitmap-backed canvas makes the view's draw code run.
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void customerServiceMenuCsButtonsAndCircleCloseButton() {
        View menu = inflate(R.layout.frag_customer_service);
        CsButton notices = menu.findViewById(R.id.btnNotices);
        // horizontal (CsMenuButton style): the light content on its own background, the text attribute shown
        assertEquals("Notices", ((TextView) notices.findViewById(R.id.text)).getText().toString());
        // The icon is the first child, so the content order is icon then text.
        assertEquals(R.id.icon, notices.getChildAt(0).getId());
        assertNotNull(notices.getBackground());

        CircleCloseButton close = menu.findViewById(R.id.btnClose);
        assertEquals(0xFF757575, close.backgroundPaint.getColor());
        assertEquals(0xFFFFFFFF, close.markPaint.getColor());
        assertEquals(2f, close.markPaint.getStrokeWidth(), 0f);
        assertEquals(10f, close.markPadding, 0f);
        // Drawn at 40x32: radius 16 is half the smaller side (32 / 2), and centerX 20 is half the
        // width.
        drawAt(close, 40, 32);
        assertEquals(16f, close.radius, 0f);
        assertEquals(20f, close.centerX, 0f);
    }

    @Test
    public void loginSelectViewMakesTheButtonsAsked() {
        LoginSelectView select = inflate(R.layout.frag_login).findViewById(R.id.loginSelect);
        // The argument 5 yields exactly two buttons, Google first and Naver second.
        select.setButtons(5);
        assertEquals(2, select.getChildCount());
        View google = select.getChildAt(0);
        View naver = select.getChildAt(1);
        assertEquals(R.id.loginGoogle, google.getId());
        assertEquals(R.id.loginNaver, naver.getId());
        assertTrue(google instanceof BounceLinearLayout);
        assertEquals("Google", ((TextView) google.findViewById(R.id.text)).getText().toString());
        assertEquals("Naver", ((TextView) naver.findViewById(R.id.text)).getText().toString());
        assertNotNull(((ImageView) naver.findViewById(R.id.icon)).getDrawable());
        // vertical: the divider padding (8dp) above each button after the first
        assertEquals(0, ((LinearLayout.LayoutParams) google.getLayoutParams()).topMargin);
        // At Robolectric's default density of 1, 8dp is 8 px.
        assertEquals(8, ((LinearLayout.LayoutParams) naver.getLayoutParams()).topMargin);

        List<Integer> clicked = new ArrayList<>();
        // The listener set on the select view receives its children's clicks, identified by id.
        select.setOnClickListener(v -> clicked.add(v.getId()));
        naver.performClick();
        assertEquals(List.of(R.id.loginNaver), clicked);
    }

    @Test
    public void bounceButtonsCheckBoxAndRoundCropView() {
        View terms = inflate(R.layout.frag_terms);
        PangCheckBox check = terms.findViewById(R.id.checkTerms);
        // One click turns the unchecked box checked.
        check.performClick();
        assertTrue(check.isChecked());
        BounceImageButton show = terms.findViewById(R.id.btnShowTerms);
        // Pressing starts a ScaleAnimation on the button.
        show.setPressed(true);
        assertTrue(show.getAnimation() instanceof ScaleAnimation);

        // a second click within 300 ms is dropped; disabled dims the text colour
        PangBounceButton all = terms.findViewById(R.id.btnAll);
        List<View> clicks = new ArrayList<>();
        all.setOnClickListener(clicks::add);
        all.performClick();
        // Both clicks happen at the same clock instant, so the second falls inside the 300 ms
        // window.
        all.performClick();
        assertEquals(1, clicks.size());
        all.setEnabled(false);
        // Disabled keeps the RGB 212121 and lowers the alpha byte from FF to 80.
        assertEquals(0x80212121, all.getCurrentTextColor());
        all.setEnabled(true);
        assertEquals(0xFF212121, all.getCurrentTextColor());

        // Radius 10px and a white colour filter come from the attribute set. Adding the view to a
        // FrameLayout gives it a parent before drawing. Nothing is asserted; the case passes if
        // measure, layout and draw complete.
        RoundCropView crop = new RoundCropView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radius, "10px").addAttribute(R.attr.colorFilter, "#FFFFFFFF").build());
        ViewGroup frame = new android.widget.FrameLayout(context);
        frame.addView(crop);
        drawAt(crop, 100, 50);
        // With no attributes the view is set as an activity's content, so it is attached to a
        // window when drawn.
        RoundCropView plain = new RoundCropView(context); // no attributes: no radius, no corners
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(plain);
        drawAt(plain, 100, 50);
    }

    @Test
    public void progressHiddenRightAfterItWasShownStaysHidden() {
        FragmentContainerView container = FragmentContainerView.getOrCreate(Robolectric.buildActivity(Activity.class).setup().get());
        container.showProgress();
        container.hideProgress();
        // Idling the main looper runs whatever showProgress and hideProgress posted, so the check
        // sees the state after that work.
        shadowOf(Looper.getMainLooper()).idle();
        // Every child is checked, not one progress view alone.
        for (int i = 0; i < container.getChildCount(); i++) {
            assertFalse(container.getChildAt(i).isShown());
        }
    }
}
