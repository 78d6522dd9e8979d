// Stand-in for androidx.recyclerview.widget.FastScroller as ScanAnimUpdater names it (the served class is package-private).
package androidx.recyclerview.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

public class FastScroller {
  /** The thumb and track drawables, faded together. */
  public Drawable c;
  public Drawable d;
  /** The view they are drawn on. */
  public View s;
}
