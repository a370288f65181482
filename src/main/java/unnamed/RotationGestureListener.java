/*
 * Turns one-finger drags into yaw and pitch angles for a renderer, rotating each drag by the
 * current device yaw. Touch events pass through the GestureDetector, which calls back onDown,
 * onScroll and onSingleTapUp. onScroll then writes the new angles and rotation matrices into the
 * renderer while holding its lock.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RotationGestureListener extends GestureDetector.SimpleOnGestureListener
    implements View.OnTouchListener, YawUpdateListener {
  public final Renderer renderer;
  public final PointF lastTouch = new PointF();
  public final PointF angles = new PointF();
  /**
   * Written by updateYaw and read by onScroll; volatile makes a write from any thread visible to
   * the reader.
   */
  public volatile float yaw;
  public final float touchScale;
  public final GestureDetector gestureDetector;

  public RotationGestureListener(Context context, Renderer renderer) {
    this.renderer = renderer;
    // Pixels of drag per degree of rotation, so a 50-pixel move becomes 2 degrees.
    touchScale = 25.0f;
    gestureDetector = new GestureDetector(context, this);
    yaw = 3.14159265f;
  }

  @Override  // YawUpdateListener
  public final void updateYaw(float[] values, float angle) {
    yaw = -angle;
  }

  @Override  // android.view.GestureDetector$SimpleOnGestureListener
  public final boolean onDown(MotionEvent e) {
    // Resets the reference point so the first scroll delta is measured from the touch-down
    // position. Returning true keeps the gesture's later events coming.
    lastTouch.set(e.getX(), e.getY());
    return true;
  }

  @Override  // android.view.GestureDetector$SimpleOnGestureListener
  public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    float dx = (e2.getX() - lastTouch.x) / this.touchScale;
    float dy = (e2.getY() - lastTouch.y) / this.touchScale;

    lastTouch.set(e2.getX(), e2.getY());

    double currentYaw = this.yaw;
    float cosYaw = (float) Math.cos(currentYaw);
    float sinYaw = (float) Math.sin(currentYaw);

    // At the initial yaw near pi, cosYaw is about -1 and sinYaw about 0. A 2-degree rightward drag
    // therefore adds about 2 to angles.x, and pitch stays clamped to plus or minus 45.
    PointF pointF = this.angles;
    pointF.x -= cosYaw * dx - sinYaw * dy;
    pointF.y = Math.max(-45f, Math.min(45f, cosYaw * dy + sinYaw * dx + pointF.y));

    Renderer renderer = this.renderer;
    PointF touchAngles = this.angles;
    synchronized (renderer) {
      float pitch = renderer.touchPitch = touchAngles.y;
      Matrix.setRotateM(renderer.touchPitchMatrix, 0, -pitch, (float) Math.cos(renderer.roll),
          (float) Math.sin(renderer.roll), 0.0f);
      Matrix.setRotateM(renderer.touchYawMatrix, 0, -touchAngles.x, 0.0f, 1.0f, 0.0f);
    }
    return true;
  }

  @Override  // android.view.GestureDetector$SimpleOnGestureListener
  public final boolean onSingleTapUp(MotionEvent e) {
    return this.renderer.surfaceView.performClick();
  }

  @Override  // android.view.View$OnTouchListener
  public final boolean onTouch(View v, MotionEvent event) {
    return this.gestureDetector.onTouchEvent(event);
  }
}
