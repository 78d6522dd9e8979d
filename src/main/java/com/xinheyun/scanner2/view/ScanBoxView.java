/*
 * Draws a scanner overlay whose geometry lives in public fields that ScanAnimUpdater moves.
 * onSizeChanged sets a centred square frame two thirds of the shorter side. onAttachedToWindow
 * starts an endlessly repeating linear animator from 0 to the line's travel and passes its
 * updates, with this view, to ScanAnimUpdater. onDraw paints the frame outline and the line at
 * scanLineOffset below frameTop. The animator exists only between attach and detach.
 */
package com.xinheyun.scanner2.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.scanner.anim.ScanAnimUpdater;

/** Scanner overlay: a centred square frame and a scan line that sweeps down it while the view is
 *  attached (moved by {@link ScanAnimUpdater} kind 0). */
public class ScanBoxView extends View {
  static final long SCAN_DURATION_MS = 1500;

  public int frameLeft;
  public int frameTop;
  public int frameWidth;
  public int frameHeight;
  public int scanLineHeight;
  /** Distance of the scan line below {@link #frameTop}. */
  public float scanLineOffset;

  private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private ValueAnimator scanAnimator;

  public ScanBoxView(Context context) {
    this(context, null);
  }

  public ScanBoxView(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    // The line is 2 dp high, for example 6 px at density 3.
    scanLineHeight = Math.round(2 * density);
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(2 * density);
    framePaint.setColor(Color.WHITE);
    linePaint.setColor(Color.GREEN);
  }

  /**
   * Keeps the line's bottom inside the frame: a 720 px frame with a 6 px line gives 714, and a
   * frame shorter than the line gives 0.
   */
  private float travel() {
    return Math.max(0, frameHeight - scanLineHeight);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // For a 1080 × 1920 view the side is 1080 × 2 / 3 = 720, the left edge (1080 − 720) / 2 = 180
    // and the top edge (1920 − 720) / 2 = 600.
    frameWidth = frameHeight = Math.min(w, h) * 2 / 3;
    frameLeft = (w - frameWidth) / 2;
    frameTop = (h - frameHeight) / 2;
    // Attach can come before the first size, when travel is still 0; this gives the running
    // animator its real range.
    if (scanAnimator != null) scanAnimator.setFloatValues(0f, travel());
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    scanAnimator = ValueAnimator.ofFloat(0f, travel());
    scanAnimator.setDuration(SCAN_DURATION_MS);
    scanAnimator.setInterpolator(new LinearInterpolator());
    scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
    scanAnimator.addUpdateListener(new ScanAnimUpdater(0, this));
    scanAnimator.start();
  }

  @Override protected void onDetachedFromWindow() {
    // Cancelling stops further updates to this view's fields once it has left the window.
    scanAnimator.cancel();
    scanAnimator = null;
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, framePaint);
    float lineTop = frameTop + scanLineOffset;
    canvas.drawRect(frameLeft, lineTop, frameLeft + frameWidth, lineTop + scanLineHeight, linePaint);
  }
}
