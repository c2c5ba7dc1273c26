/*
 * Handles touches on the floating clock window. A press held still for 800 ms toggles the clock
 * through TaskRunnable opcode 2. Moving past 12 px cancels that press and drags the window
 * instead, clamped to the screen. The fields hold per-gesture state and are reset on every
 * ACTION_DOWN. A drag's final position is saved under "mochi_overlay" so that the window can be
 * placed there again.
 */
package app.overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.draralor.mochi_app.PetOverlayService;

import runtime.Checks;
import util.MathUtil;

public final class OverlayDragListener implements View.OnTouchListener {
    /**
     * This is the long-press task from the latest ACTION_DOWN, kept so that a move or a release
     * can cancel it.
     */
    public TaskRunnable longPressTask;
    public final ClockOverlay owner;
    public final WindowManager.LayoutParams layoutParams;

    public int startY;
    public int startX;
    public float downRawY;
    public float downRawX;
    public boolean dragging;

    public OverlayDragListener(ClockOverlay owner, WindowManager.LayoutParams layoutParams) {
        this.owner = owner;
        this.layoutParams = layoutParams;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        PetOverlayService service = owner.service;

        int action = event.getActionMasked();
        WindowManager.LayoutParams params = layoutParams;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                TaskRunnable task = new TaskRunnable(service, 2);
                longPressTask = task;
                // If the finger neither moves past the threshold nor lifts within 800 ms, the
                // clock toggles.
                view.postDelayed(task, 800L);
                return true;

            case MotionEvent.ACTION_MOVE:
                int dx = (int)(event.getRawX() - downRawX);
                int dy = (int)(event.getRawY() - downRawY);
                // Movement of more than 12 px on either axis, such as dx = 13, starts a drag. Once
                // set, dragging stays true until the next ACTION_DOWN.
                if (!dragging && (Math.abs(dx) > 12 || Math.abs(dy) > 12)) {
                    dragging = true;
                    TaskRunnable pending = longPressTask;
                    if (pending != null) {
                        view.removeCallbacks(pending);
                    }
                }

                if (dragging) {
                    // Up to half the view may leave either side of the screen. Example: width 200
                    // on a 1080 px screen allows x from -100 to 980. maxX is raised to 0 when the
                    // screen is narrower than half the view.
                    int halfW = view.getWidth() / 2;
                    int minX = -halfW;
                    int maxX = service.getScreenBounds().width() - halfW;
                    if (maxX < 0) maxX = 0;
                    params.x = MathUtil.clampInt(startX + dx, minX, maxX);

                    int minY = 0;
                    // Vertically the whole view stays on screen. When the view is taller than the
                    // screen, maxY is 0 and the view is pinned to the top.
                    int maxY = service.getScreenBounds().height() - view.getHeight();
                    if (maxY < 0) maxY = 0;
                    params.y = MathUtil.clampInt(startY + dy, minY, maxY);

                    WindowManager wm = service.windowManager;
                    if (wm == null) {
                        // Dragging before the service has set windowManager ends in an exception
                        // rather than a silent skip.
                        Checks.throwUninitialized("windowManager");
                        throw null;
                    }
                    wm.updateViewLayout(view, params);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing an already-run or already-removed task has no effect, so this is done
                // on every release.
                TaskRunnable pending = longPressTask;
                if (pending != null) {
                    view.removeCallbacks(pending);
                }
                if (dragging) {
                    // Only a real drag writes the position, so taps and long presses leave the
                    // stored clockX and clockY untouched.
                    service.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE).edit()
                        .putInt("clockX", params.x)
                        .putInt("clockY", params.y)
                        .apply();
                }
                return true;
        }
        // Any other action is consumed as well, so the window receives no default touch handling.
        return true;
    }
}
