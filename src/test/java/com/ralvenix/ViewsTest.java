/*
 * Checks several custom views and RecyclerView helpers on a plain Activity. MyRadioGroup's checked
 * text and CustomProgressBar's tints and height are read directly. The per-corner radius setters
 * of CustomCardView and CustomButton are read back through their ShapeAppearanceModel.
 * GridSpaceItemDecoration's offsets and PagerSelectSnapHelper's choice of snap view come from a
 * RecyclerView of fixed-size plain views, laid out for real by list.
 */
package com.ralvenix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.*;
import android.view.*;
import android.widget.RadioButton;

import androidx.recyclerview.widget.*;

import com.google.android.material.shape.*;
import com.mirono.MyRadioGroup;
import com.ralvenix.card.CustomCardView;
import com.ralvenix.indicator.CustomProgressBar;
import com.ralvenix.material.CustomButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 26: the custom views and RecyclerView helpers. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void radioGroupCornersAndProgressBar() {
        MyRadioGroup group = new MyRadioGroup(a);
        for (String s : new String[]{"a", "b"}) {
            RadioButton r = new RadioButton(a);
            r.setText(s);
            group.addView(r);
        }
        // With nothing checked, getCheckedText returns an empty string rather than null;
        // setCheckedChild takes a child index, so 1 selects the button labelled b.
        assertEquals("", group.getCheckedText());
        group.setCheckedChild(1);
        assertEquals("b", group.getCheckedText());

        CustomCardView c = new CustomCardView(a);
        c.setTopLeftRadius(1);
        c.setTopRightRadius(2);
        c.setBottomLeftRadius(3);
        c.setBottomRightRadius(4);
        CustomButton b = new CustomButton(a);
        b.setTopLeftRadius(1);
        b.setTopRightRadius(2);
        b.setBottomLeftRadius(3);
        b.setBottomRightRadius(4);
        // Corner sizes are read against a 100x100 rect, and each equals the value passed to its
        // setter, so the radii are absolute and not scaled by the rect.
        RectF r = new RectF(0, 0, 100, 100);
        for (Shapeable s : new Shapeable[]{c, b}) {
            ShapeAppearanceModel m = s.getShapeAppearanceModel();
            assertEquals(asList(1f, 2f, 3f, 4f), asList(m.getTopLeftCornerSize().getCornerSize(r),
                    m.getTopRightCornerSize().getCornerSize(r), m.getBottomLeftCornerSize().getCornerSize(r),
                    m.getBottomRightCornerSize().getCornerSize(r)));
        }

        CustomProgressBar bar = new CustomProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setColor(Color.RED);
        bar.setBackColor(Color.BLUE);
        bar.setIndicatorHeight(12);
        // measure(0, 0) passes UNSPECIFIED for both sides, so the measured height of 12 comes from
        // setIndicatorHeight, not from a parent limit.
        bar.measure(0, 0);
        assertEquals(Color.RED, bar.getProgressTintList().getDefaultColor());
        assertEquals(Color.BLUE, bar.getProgressBackgroundTintList().getDefaultColor());
        assertEquals(12, bar.getMeasuredHeight());
    }

    /**
     * Each width doubles as the view type, so onCreateViewHolder gets it back and builds a view
     * that wide and 50 px tall; an exact 1000x500 layout then places the items.
     */
    private void list(RecyclerView.LayoutManager lm, RecyclerView.ItemDecoration d, int... widths) {
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(lm);
        if (d != null) rv.addItemDecoration(d);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public int getItemCount() { return widths.length; }
            public int getItemViewType(int p) { return widths[p]; }
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int w) {
                View v = new View(a);
                v.setLayoutParams(new RecyclerView.LayoutParams(w, 50));
                return new RecyclerView.ViewHolder(v) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {}
        });
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 500);
    }

    private int snap(int... widths) {
        LinearLayoutManager lm = new LinearLayoutManager(a, RecyclerView.HORIZONTAL, false);
        list(lm, null, widths);
        // Returns the adapter position of the view the snap helper picks in a 1000 px horizontal
        // list laid out from its start.
        return lm.getPosition(new PagerSelectSnapHelper().findSnapView(lm));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void gridOffsetsAndSnapCentre() {
        GridLayoutManager grid = new GridLayoutManager(a, 3);
        list(grid, new GridSpaceItemDecoration(3, 5f, 15f), 100, 100, 100, 100, 100); // 10 px rows, 30 px columns
        String offsets = "";
        for (int i = 0; i < 5; i++) {
            View v = grid.findViewByPosition(i);
            offsets += grid.getLeftDecorationWidth(v) + "/" + grid.getRightDecorationWidth(v) + "/" + grid.getTopDecorationHeight(v) + " ";
        }
        // With 3 columns and a 30 px column gap, each item's left and right offsets add up to 20:
        // 0/20, 10/10 and 20/0 across a row. The top offset is 0 on the first row and 10 on the
        // second.
        assertEquals("0/20/0 10/10/0 20/0/0 0/20/10 10/10/10 ", offsets);

        // The narrow middle item is nearest but misses the centre: the last, else the first, straddles it.
        assertEquals(2, snap(470, 20, 510));
        // The centre is at 500. For 470, 20, 510 the items span 0-470, 470-490 and 490-1000, so
        // the last one covers it. For 510, 20, 470 the first spans 0-510 and covers it.
        assertEquals(0, snap(510, 20, 470));
    }
}
