/*
 * Tests the app's custom views, mostly by drawing them onto Rec, a canvas that keeps the
 * rectangles and ovals drawn on it. It covers the scrim layouts that paint the inset foreground
 * over the window insets, and NestedScrollWebView's nested-scroll dispatch, checked both through a
 * parent that logs the calls and through proxies that record the events the WebView itself gets.
 * It also covers TintableImageView's colour filters, the marquee on ScrollingTextView, the texture
 * size MaxTextureSizeLinearLayout records, SlidingPanel's duration attribute, the
 * SelectiveDividerItemDecoration offsets and draws, and the decode format set by the Glide
 * configuration.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Records the rectangles and ovals drawn on it; hardware when asked. */
    static class Rec extends Canvas {
        final List<Rect> rects = new ArrayList<>();
        boolean hw;

        @Override public boolean isHardwareAccelerated() { return hw; }
        @Override public int getMaximumBitmapWidth() { return 4096; }
        @Override public int getMaximumBitmapHeight() { return 2048; }
        @Override public void drawRect(Rect r, Paint p) { rects.add(new Rect(r)); }
        @Override public void drawOval(RectF r, Paint p) { rects.add(new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom)); }
    }

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * Measures exactly at w by h and lays the view out at the origin, so the drawn bounds are
     * predictable.
     */
    private static void size(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /**
     * Insets of 5 left, 10 top, 15 right and 20 bottom.
     */
    private static final WindowInsets INSETS = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build();

    @Test
    public void scrimDrawnInInsets() {
        AttributeSet set = attrs(R.attr.insetForeground, "#80000000");
        for (ViewGroup v : new ViewGroup[] { new ScrimInsetsFrameLayout(activity, set), new ScrimInsetsLinearLayout(activity, set), new ScrimInsetsRelativeLayout(activity, set) }) {
            size(v, 100, 100);
            // Each layout skips drawing until it receives insets, then consumes them so none are
            // passed on.
            assertTrue(v.willNotDraw());
            assertFalse(v.dispatchApplyWindowInsets(INSETS).hasSystemWindowInsets());
            assertFalse(v.willNotDraw());
            Rec canvas = new Rec();
            v.draw(canvas);
            // For 100 by 100: the top band is 0 to 10, the bottom is 100 - 20 = 80 to 100, and the
            // side bands fill 10 to 80, the left 0 to 5 and the right 100 - 15 = 85 to 100.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 80, 100, 100), new Rect(0, 10, 5, 80), new Rect(85, 10, 100, 80)), canvas.rects);
        }
    }

    @Test
    public void noScrimDrawableDrawsNothing() {
        // Null attributes give no foreground drawable, so even after insets the view still skips
        // drawing and draws nothing.
        ScrimInsetsFrameLayout v = new ScrimInsetsFrameLayout(activity, null);
        size(v, 100, 100);
        v.dispatchApplyWindowInsets(INSETS);
        assertTrue(v.willNotDraw());
        Rec canvas = new Rec();
        v.draw(canvas);
        assertTrue(canvas.rects.isEmpty());
    }

    @Test
    public void webViewHandsVerticalDragToParent() {
        final List<String> calls = new ArrayList<>();
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                calls.add("start " + axes);
                return true;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // The parent takes half of any downward move and logs each call, so the trace
                // shows how the drag is split.
                consumed[1] = dy > 0 ? dy / 2 : 0;
                calls.add("pre " + dy);
            }
            @Override public void onNestedScroll(View target, int dxc, int dyc, int dxu, int dyu) {
                calls.add("scroll " + dyc + " " + dyu);
            }
            @Override public void onStopNestedScroll(View target) {
                calls.add("stop");
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        // Scrolled to 10 first, so the WebView has room to scroll back up.
        web.scrollTo(0, 10);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 60, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 90, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 90, 0));
        // The down at 100 starts a vertical nested scroll (axis 2). Moving to 60 gives dy 40; the
        // parent takes 20 and the other 20 is reported as used. Moving to 90 gives dy -30, which
        // the parent leaves alone, and it is reported as -10 used and -20 left over. The up ends
        // the scroll.
        assertEquals(Arrays.asList("start 2", "pre 40", "scroll 20 0", "pre -30", "scroll -10 -20", "stop"), calls);
    }

    @Test
    public void webViewGetsTheDragLessAllTheParentMoved() throws ReflectiveOperationException {
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // The parent takes the whole move and shifts the WebView by it, so the view itself
                // moves under the finger.
                consumed[1] = dy;
                target.offsetTopAndBottom(-dy);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        // The y of each event the WebView itself is handed.
        final List<Float> seen = new ArrayList<>();
        // The provider and its view delegate are wrapped in proxies that pass every call through
        // and record the y of each touch event handed to the WebView's own handling.
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        Class<?> viewsType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Object views = providerType.getMethod("getViewDelegate").invoke(provider);
        Object recording = Proxy.newProxyInstance(viewsType.getClassLoader(), new Class<?>[] { viewsType }, (p, m, a) -> {
            if (m.getName().equals("onTouchEvent")) seen.add(((MotionEvent) a[0]).getY());
            return m.invoke(views, a);
        });
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] { providerType },
                (p, m, a) -> m.getName().equals("getViewDelegate") ? recording : m.invoke(provider, a)));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 90, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 80, 0));
        // The raw y values are 100, 90 and 80, but once the parent's moves are allowed for, the
        // WebView receives 100, 80 and 50.
        assertEquals(Arrays.asList(100f, 80f, 50f), seen);
    }

    @Test
    public void tintFromXmlAndSetTintList() {
        TintableImageView v = new TintableImageView(activity, attrs(R.attr.tint, "@color/accent"));
        // @color/accent resolves to 0xFFFFC107, applied in SRC_IN mode when no mode is given.
        assertEquals(new PorterDuffColorFilter(0xFFFFC107, PorterDuff.Mode.SRC_IN), v.getColorFilter());
        v.setTintList(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), v.getColorFilter());
    }

    @Test
    public void nullTintListClearsFilter() {
        TintableImageView v = new TintableImageView(activity, attrs(R.attr.tint, "#ff0000ff"));
        assertNotNull(v.getColorFilter());
        // A null tint list removes the filter whatever the mode.
        v.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(v.getColorFilter());
    }

    @Test
    public void marqueeKeptWithoutFocus() {
        ScrollingTextView v = new ScrollingTextView(activity);
        v.setSingleLine();
        v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        v.setText("a title far too long for the narrow view");
        // A 10 px wide view is too narrow for the text, so the marquee has to run.
        activity.setContentView(v, new ViewGroup.LayoutParams(10, 20));
        shadowOf(Looper.getMainLooper()).idle();
        // Visibility and window focus are what let the marquee start.
        v.onVisibilityAggregated(true);
        v.onWindowFocusChanged(true);
        Object marquee = ReflectionHelpers.getField(v, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
        // Losing both view focus and window focus still leaves the marquee running.
        v.onFocusChanged(false, View.FOCUS_DOWN, null);
        v.onWindowFocusChanged(false);
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    public void maxTextureSizeRecordedOnFirstHardwareDraw() {
        MaxTextureSizeLinearLayout v = new MaxTextureSizeLinearLayout(activity, null);
        Rec canvas = new Rec();
        // On the first hardware-accelerated draw, Rec's limits are copied into MaxTextureSize, and
        // the view then stops drawing.
        canvas.hw = true;
        v.draw(canvas);
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(2048, MaxTextureSize.maxHeight);
        assertTrue(v.willNotDraw());
    }

    @Test
    public void slidingPanelReadsDuration() {
        SlidingPanel v = new SlidingPanel(activity, attrs(R.attr.slideDuration, "500"));
        // The private field holds the value parsed from slideDuration.
        assertEquals(500, (int) ReflectionHelpers.getField(v, "duration"));
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View v) { super(v); }
        /**
         * Only the holder at adapter position 2 turns its divider off.
         */
        @Override public boolean isDividerVisible() { return getAdapterPosition() != 2; }
    }

    @Test
    public void dividersOnlyForHoldersThatAsk() {
        RecyclerView rv = new RecyclerView(activity);
        // The divider drawable comes from the listDivider attribute.
        rv.addItemDecoration(new SelectiveDividerItemDecoration(activity, attrs(android.R.attr.listDivider, "@drawable/audio_play"), RecyclerView.VERTICAL));
        rv.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new Holder(item);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            @Override public int getItemCount() { return 4; }
        });
        size(rv, 100, 300);
        // d is the divider height and pad the padding. The assertions below expect a gap of 2 *
        // pad + d between rows 0 and 1, none before row 2, which asks for no divider, and pad + d
        // before row 3. The dividers are drawn d tall starting at the tops of rows 1 and 3.
        int d = 24, pad = 16;
        View[] c = { rv.getChildAt(0), rv.getChildAt(1), rv.getChildAt(2), rv.getChildAt(3) };
        assertEquals(0, c[0].getTop());
        assertEquals(2 * pad + d, c[1].getTop() - c[0].getBottom());
        assertEquals(0, c[2].getTop() - c[1].getBottom());
        assertEquals(pad + d, c[3].getTop() - c[2].getBottom());
        Rec canvas = new Rec();
        rv.draw(canvas);
        assertEquals(Arrays.asList(new Rect(0, c[1].getTop(), 100, c[1].getTop() + d), new Rect(0, c[3].getTop(), 100, c[3].getTop() + d)), canvas.rects);
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidDividerOrientation() {
        // Orientation 2 is neither horizontal (0) nor vertical (1), so the constructor rejects it.
        new SelectiveDividerItemDecoration(activity, null, 2);
    }

    @Test
    public void glidePrefersArgb8888() {
        final List<DecodeFormat> formats = new ArrayList<>();
        // The override records every format set, so the check proves applyOptions sets ARGB_8888
        // exactly once.
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(activity, builder);
        assertEquals(Arrays.asList(DecodeFormat.PREFER_ARGB_8888), formats);
    }
}
