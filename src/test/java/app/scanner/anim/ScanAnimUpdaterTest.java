/*
 * Checks ScanAnimUpdater in two uses under Robolectric. With kind 0 and a ScanBoxView, Box records
 * every rectangle passed to invalidate and any full invalidate. With the choreographer paused,
 * frames are stepped by idling the main looper, and the line must move while only a band around it
 * is redrawn. With kind 1 and a FastScroller, the drawables set on c and d must take their alpha
 * from the animated value, and the view set on s must be invalidated.
 */
package app.scanner.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import androidx.recyclerview.widget.FastScroller;
import com.xinheyun.scanner2.view.ScanBoxView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanAnimUpdaterTest {
  static class Box extends ScanBoxView {
    final List<Rect> dirty = new ArrayList<>();
    boolean full;
    Box(Context c) { super(c); }
    /**
     * Each call is recorded and then passed on to super, so the view still redraws as usual.
     */
    @Override public void invalidate(int l, int t, int r, int b) { dirty.add(new Rect(l, t, r, b)); super.invalidate(l, t, r, b); }
    @Override public void invalidate() { full = true; super.invalidate(); }
  }

  private static void frames(int n) {
    // Each step advances the main looper's clock by 16 ms, about one frame at 60 Hz.
    for (int i = 0; i < n; i++) ShadowLooper.idleMainLooper(16);
  }

  @Test public void scanLineMovesAndOnlyItsBandIsInvalidated() {
    // Frames come only as the looper's clock is advanced.
    ShadowChoreographer.setPaused(true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Box box = new Box(activity);
    activity.setContentView(box);
    frames(6);
    float start = box.scanLineOffset;
    box.dirty.clear();
    box.full = false;
    // Together with the first 6, these 36 steps are about 576 ms, less than one 1500 ms sweep, so
    // the line has moved down without wrapping.
    frames(30);
    assertTrue(box.scanLineOffset > start && box.scanLineOffset < box.frameHeight);
    assertFalse(box.full);
    assertTrue(box.dirty.size() > 5);
    for (Rect r : box.dirty) {
      assertEquals(box.frameLeft, r.left);
      assertEquals(box.frameLeft + box.frameWidth, r.right);
      // Each band is as wide as the frame and 20 px taller than the line.
      assertEquals(box.scanLineHeight + 20, r.height());
    }
    // The line as it stands lies inside the last band redrawn.
    Rect last = box.dirty.get(box.dirty.size() - 1);
    float top = box.frameTop + box.scanLineOffset;
    assertTrue(last.top <= top && top + box.scanLineHeight <= last.bottom);
  }

  @Test public void fastScrollerDrawablesFadeWithTheAnimatedValue() {
    FastScroller f = new FastScroller();
    f.c = new ShapeDrawable();
    f.d = new ShapeDrawable();
    f.s = new View(RuntimeEnvironment.getApplication());
    ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
    // A null interpolator makes the animator linear, so fraction 0.5 of 1 to 0 gives 0.5, and 0.5
    // × 255 = 127.5 is expected as 127.
    a.setInterpolator(null);
    a.addUpdateListener(new ScanAnimUpdater(1, f));
    a.setCurrentFraction(0.5f);
    assertEquals(127, f.c.getAlpha());
    assertEquals(127, f.d.getAlpha());
    assertTrue(shadowOf(f.s).wasInvalidated());
  }
}
