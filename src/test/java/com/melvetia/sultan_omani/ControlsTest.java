/*
 * Robolectric tests for three view components: the span that ColumnGridLayoutManager settles on,
 * the offsets and draw bounds of SelectiveDividerItemDecoration, and SlidingPanel's fade and saved
 * state. The RecyclerView cases use fixed pixel sizes so that the expected numbers can be worked
 * out by hand: a 1600 px wide attached view, or a 500 x 1000 list of 100 px items with paddings 5
 * and 7. Divider checks swap the decoration's divider for a 2 px drawable that records its bounds.
 * Without a decoration on the list, offsets() asks it directly, so offsets can be checked apart
 * from layout.
 */
package com.melvetia.sultan_omani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * View types for laidOutList: PLAIN makes a holder that is not DividerAware, YES and NO make
     * DividerAware holders that answer true and false.
     */
    private static final int PLAIN = 0;
    private static final int YES = 1;
    private static final int NO = 2;

    private Context context;

    @Before
    public void setUp() {
        // Host.reset clears Host's static service map and sets its AsyncTask executor, so nothing
        // from an earlier test class carries over.
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /* A RecyclerView 1600 px wide, shown in an activity */
    private RecyclerView attachedRecyclerView(int visibility) {
        // setup() takes the activity through create, start and resume, so the content view set
        // below is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        // Set before attaching: a GONE view gets no layout pass and keeps width 0.
        recyclerView.setVisibility(visibility);
        // The width is fixed at 1600 px whatever the screen qualifiers, so the expected spans
        // depend on the screen only through its column width.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Runs the layout pass and posted callbacks; after this a VISIBLE view is 1600 px wide.
        ShadowLooper.idleMainLooper();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void columnsFollowThePortraitColumnWidthInLandscape() {
        // Screen 1920 x 1080: columns of 1080 / 2 = 540 are closest with span 3 in 1600.
        RecyclerView laidOut = attachedRecyclerView(View.VISIBLE);
        // Precondition for the span arithmetic: with span 3 the columns are 1600 / 3 ≈ 533 px,
        // nearer 540 than the 800 px of span 2.
        assertEquals(1600, laidOut.getWidth());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        laidOut.setLayoutManager(manager);
        // The span changes as soon as the manager is set on an attached, laid-out view, with no
        // extra looper idle.
        assertEquals(3, manager.getSpanCount());
        // Detached and attached again, it adjusts from the requested 2 again and stays at 3.
        ViewGroup root = (ViewGroup) laidOut.getParent();
        root.removeView(laidOut);
        root.addView(laidOut);
        ShadowLooper.idleMainLooper();
        // If each attach applied the adjustment on top of the current 3 rather than on the
        // requested 2, this could move.
        assertEquals(3, manager.getSpanCount());

        // Not laid out at attach (width 0): the span stays until the global layout.
        RecyclerView notLaidOut = attachedRecyclerView(View.GONE);
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(context, 2);
        notLaidOut.setLayoutManager(waiting);
        assertEquals(0, notLaidOut.getWidth());
        // With width 0 there is nothing to divide, so the requested 2 stands.
        assertEquals(2, waiting.getSpanCount());
        notLaidOut.setVisibility(View.VISIBLE);
        // Becoming VISIBLE triggers the layout that the manager waits for.
        ShadowLooper.idleMainLooper();
        assertEquals(1600, notLaidOut.getWidth());
        assertEquals(3, waiting.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void columnsStayInPortrait() {
        // At xxhdpi, w360dp is a 1080 px wide portrait screen. The view is still 1600 px wide,
        // which would fit three 540 px columns, yet the requested 2 is kept.
        RecyclerView recyclerView = attachedRecyclerView(View.VISIBLE);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    /* A divider 2 px thick that counts where it is drawn */
    private static final class CountingDivider extends ColorDrawable {
        /**
         * Copies of the bounds, in draw order; they are copied because Drawable.getBounds returns
         * the drawable's own Rect, which the next setBounds overwrites.
         */
        final List<Rect> drawn = new ArrayList<>();

        @Override
        public int getIntrinsicHeight() {
            // The 2 px thickness that the expected offsets (the + 2) and the drawn rects rely on,
            // for both orientations.
            return 2;
        }

        @Override
        public int getIntrinsicWidth() {
            return 2;
        }

        @Override
        public void draw(Canvas canvas) {
            // Records only; nothing is painted, so a bare Canvas is enough in the tests.
            drawn.add(new Rect(getBounds()));
        }
    }

    /**
     * A holder that is not DividerAware, so it cannot ask for a divider.
     */
    private static class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View view) {
            super(view);
        }
    }

    /**
     * Answers isDividerVisible with the value fixed when the adapter creates it (kind == YES).
     */
    private static final class AwareHolder extends PlainHolder implements SelectiveDividerItemDecoration.DividerAware {
        private final boolean visible;

        AwareHolder(View view, boolean visible) {
            super(view);
            this.visible = visible;
        }

        @Override
        public boolean isDividerVisible() {
            return visible;
        }
    }

    /* Items 100 px square whose holders are PLAIN, YES or NO, laid out with the decoration if given */
    private RecyclerView laidOutList(RecyclerView.ItemDecoration decoration, int orientation, final int... kinds) {
        RecyclerView recyclerView = new RecyclerView(context);
        // reverseLayout is false, so children run from the start padding in position order, which
        // the expected coordinates assume.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        // When null, the list is laid out with no offsets and offsets() queries the decoration on
        // its own.
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setAdapter(new RecyclerView.Adapter<PlainHolder>() {
            @Override
            public int getItemViewType(int position) {
                // The kind doubles as the view type, so onCreateViewHolder receives it and each
                // position gets the holder its kind asks for.
                return kinds[position];
            }

            @Override
            public PlainHolder onCreateViewHolder(ViewGroup parent, int kind) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return kind == PLAIN ? new PlainHolder(view) : new AwareHolder(view, kind == YES);
            }

            // Nothing to bind: a holder's divider answer is fixed when it is created.
            @Override
            public void onBindViewHolder(PlainHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return kinds.length;
            }
        });
        // Only horizontal padding: dividers in a vertical list run from 5 to 500 - 7 = 493, and in
        // a horizontal list over the full height 0..1000.
        recyclerView.setPadding(5, 0, 7, 0);
        // Measured and laid out directly, without a window, at exactly 500 x 1000.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 500, 1000);
        // offsets() and the draw checks index children by position, so every item must be laid
        // out; in the horizontal case the fifth child starts at 457, still inside 493.
        assertEquals(kinds.length, recyclerView.getChildCount());
        return recyclerView;
    }

    /* top and bottom offsets of each child */
    private static String offsets(SelectiveDividerItemDecoration decoration, RecyclerView recyclerView) {
        StringBuilder result = new StringBuilder();
        Rect rect = new Rect();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // A fresh State for each call; only the child and its holder vary.
            decoration.getItemOffsets(rect, recyclerView.getChildAt(i), recyclerView, new RecyclerView.State());
            // Only top and bottom are read, so this helper suits vertical lists.
            result.append(rect.top).append('/').append(rect.bottom).append(' ');
        }
        // trim drops the trailing space, giving the "top/bottom top/bottom" form used in the
        // asserts.
        return result.toString().trim();
    }

    /* The app theme gives the decoration a divider; it is swapped for the comment's 2 px one */
    private static CountingDivider countingDivider(SelectiveDividerItemDecoration decoration) throws Exception {
        // The decoration's private field "divider" is reached by reflection.
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        // Also checks that the constructor read a divider from the theme.
        assertNotNull(field.get(decoration));
        CountingDivider divider = new CountingDivider();
        // Swapped before any offset or draw call, since the expected gaps already count this
        // divider's 2 px.
        field.set(decoration, divider);
        return divider;
    }

    @Test
    public void dividersOnlyWhereHoldersWantThem() throws Exception {
        // The third argument is 1, which matches RecyclerView.VERTICAL; the horizontal test passes
        // 0, HORIZONTAL.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, 1);
        CountingDivider divider = countingDivider(decoration);

        // Header, first (16 + 16 + 2), middle (16 + 2), last (16 + 2 and 16 below).
        assertEquals("0/0 34/0 18/0 18/16", offsets(decoration, laidOutList(null, RecyclerView.VERTICAL, YES, YES, YES, YES)));
        // Holders that say no or are not DividerAware keep the spacing only.
        assertEquals("0/0 16/0 0/0 0/16", offsets(decoration, laidOutList(null, RecyclerView.VERTICAL, PLAIN, NO, PLAIN, NO)));

        // The first child is skipped even though it wants one; NO and PLAIN children get none.
        // Each divider lies in its child's reserved gap, just above the child (at 134 and 452).
        RecyclerView recyclerView = laidOutList(decoration, RecyclerView.VERTICAL, YES, YES, NO, PLAIN, YES);
        // 100 for the first child plus its 34 px offset.
        assertEquals(134, recyclerView.getChildAt(1).getTop());
        // Nothing is painted, so an empty Canvas is enough.
        decoration.onDraw(new Canvas(), recyclerView, new RecyclerView.State());
        // Only children 1 and 4 are YES and not first; the NO and PLAIN children add no offset, so
        // child 4 starts at 434 + 18 = 452.
        assertEquals(2, divider.drawn.size());
        // Left and right come from the padding (5 and 500 - 7); the 2 px end where the child
        // begins.
        assertEquals(new Rect(5, 132, 493, 134), divider.drawn.get(0));
        assertEquals(new Rect(5, 450, 493, 452), divider.drawn.get(1));
    }

    @Test
    public void horizontalDividersLieInTheLeadingGap() throws Exception {
        // 0 matches RecyclerView.HORIZONTAL, the orientation of the list below.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, 0);
        CountingDivider divider = countingDivider(decoration);

        // From the left padding 5: the second child starts at 105 + 34, the last at 439 + 18.
        RecyclerView recyclerView = laidOutList(decoration, RecyclerView.HORIZONTAL, YES, YES, NO, PLAIN, YES);
        assertEquals(139, recyclerView.getChildAt(1).getLeft());
        decoration.onDraw(new Canvas(), recyclerView, new RecyclerView.State());
        assertEquals(2, divider.drawn.size());
        // Full height because the list has no vertical padding.
        assertEquals(new Rect(137, 0, 139, 1000), divider.drawn.get(0));
        assertEquals(new Rect(455, 0, 457, 1000), divider.drawn.get(1));
    }

    @Test
    public void panelFadesToGoneAndKeepsItsVisibility() {
        // The 500 ms duration comes in through the R.attr.duration attribute rather than a setter.
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attached to a resumed activity so the animation actually runs when the looper advances.
        activity.setContentView(panel, new ViewGroup.LayoutParams(100, 100));
        ShadowLooper.idleMainLooper();

        panel.hide();
        assertEquals(500, panel.getAnimation().getDuration());
        // Still VISIBLE while the fade runs; the change comes at the end.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // One second is past the 500 ms duration, so the animation has ended and the panel is
        // GONE.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        // Saved, parcelled as an activity's state is, and restored into a fresh panel.
        Parcelable saved = panel.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewound so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        SlidingPanel restored = new SlidingPanel(context, null);
        // Read back through CREATOR, as the framework does when restoring.
        restored.onRestoreInstanceState(SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // The fresh panel becomes GONE from the restored state alone, with no animation run.
        assertEquals(View.GONE, restored.getVisibility());
    }
}
