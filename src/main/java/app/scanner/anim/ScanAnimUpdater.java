package app.scanner.anim;

import android.animation.ValueAnimator;

import androidx.recyclerview.widget.FastScroller;

import com.xinheyun.scanner2.view.ScanBoxView;

/** Animation update listener: kind {@code 0} moves the scan line of a
 *  {@link ScanBoxView} and redraws the strip around it; any other kind fades
 *  the drawables of a {@link FastScroller} and redraws its view. */
public final class ScanAnimUpdater implements ValueAnimator.AnimatorUpdateListener {
  static final int BOX_Y = 0;

  public final int kind;
  public final Object target;

  public ScanAnimUpdater(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void onAnimationUpdate(ValueAnimator a) {
    // The target must be a ScanBoxView for kind 0 and a FastScroller for any other kind, or the
    // cast throws.
    switch (kind) {
      case BOX_Y: {
        ScanBoxView box = (ScanBoxView) target;
        // The offset is stored on the view before the redraw so the next draw uses it. The
        // animator must produce Float values, or this cast throws.
        float offset = box.scanLineOffset = (Float) a.getAnimatedValue();
        int left = box.frameLeft;
        float lineTop = box.frameTop + offset;
        // Invalidate only the band around the scan line, with 10px of margin.
        box.postInvalidateOnAnimation(left, (int) (lineTop - 10.0f),
            box.frameWidth + left, (int) (lineTop + box.scanLineHeight + 10.0f));
        break;
      }
      default: {
        FastScroller scroller = (FastScroller) target;
        // The cast truncates toward zero, so an animated value of 0.5 gives alpha 127 rather than
        // 128.
        int alpha = (int) ((Float) a.getAnimatedValue() * 255.0f);
        scroller.c.setAlpha(alpha);
        scroller.d.setAlpha(alpha);
        scroller.s.invalidate();
        break;
      }
    }
  }
}
