/*
 * Handles touches on the pet window: taps, drags, flings, pinch-to-scale, and the release that
 * decides between docking, flinging and falling. A down event records the pointer and window
 * origin, stops running motion and posts a delayed ControllerTask as the pending tap. Moving past
 * the touch slop cancels that task and turns the gesture into a drag. Release sorts the gesture
 * into a tap, a fling or fall, or a dock, reports it, and posts an idle task 750 ms later. Two
 * fingers switch to pinch mode, which changes the service's pet scale instead of moving the
 * window.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.draralor.mochi_app.PetOverlayService;

import java.util.Collections;
import java.util.Map;

import util.MathUtil;
import app.securestorage.DartEventSender;
import runtime.Checks;
import tuple.KeyValuePair;
import collection.MapUtil;
import ui.OverlayView;

public final class PetTouchListener implements View.OnTouchListener {
    public final PetController controller;
    /**
     * Raw screen coordinates at down. Drag deltas are measured from them, so moving the window
     * does not feed back into the delta.
     */
    public float downRawX = 0.0f;
    public float downRawY = 0.0f;
    /**
     * Window origin at down; the dragged position is this plus the raw delta.
     */
    public int startX = 0;
    public int startY = 0;
    /**
     * Set once the finger travels beyond the touch slop, and reset only on the next down.
     */
    public boolean dragged = false;
    public long downTime = 0;
    /**
     * Obtained on each down and recycled on up, on cancel, or when a pinch ends; it is null
     * between gestures.
     */
    public VelocityTracker velocityTracker = null;
    public boolean pinching = false;
    /**
     * Finger spacing and pet scale when the pinch began. The new scale is startScale times the
     * ratio of current to starting spacing.
     */
    public float pinchStartDistance = 0.0f;
    public float startScale = 1.0f;

    public PetTouchListener(PetController controller) {
        this.controller = controller;
    }

    /**
     * Distance in pixels between the first two pointers, or 0 when there are fewer than two.
     */
    public static float pinchDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0.0f;
        }
        float x0 = event.getX(0);
        float x1 = event.getX(1);
        float y0 = event.getY(0);
        float y1 = event.getY(1);
        return (float) Math.hypot(x0 - x1, y0 - y1);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        PetController controller = this.controller;
        PetOverlayService service = controller.service;

        // While docked, releasing before the pending task has run undocks the pet
        if (controller.docked) {
            int actionMasked = event.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                controller.cancelPendingTap();
                ControllerTask task = new ControllerTask(controller, 0);
                // A mode 0 task posted for defaultFrameDelayMs. It runs only if no up or cancel
                // removes it first.
                view.postDelayed(task, PetOverlayService.defaultFrameDelayMs);
                controller.pendingTap = task;
                return true;
            } else if (actionMasked == MotionEvent.ACTION_UP) {
                if (controller.pendingTap != null) {
                    controller.cancelPendingTap();
                    controller.undock();
                    return true;
                }
                return true;
            } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
                controller.cancelPendingTap();
                return true;
            }
            // While docked every event is consumed, so no drag, fling or pinch can start.
            return true;
        }

        // With the menu open or input locked, the pet ignores the gesture and reports it as
        // unhandled.
        if (controller.menuOpen || controller.inputLocked) {
            return false;
        }

        int actionMasked = event.getActionMasked();

        Double zeroValue = 0.0;

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Grabbing the pet cancels fling, dock, gravity, snap, move and orbit, so the finger
            // alone positions the window.
            ValueAnimator anim = controller.flingAnimator;
            if (anim != null) {
                anim.cancel();
            }
            ValueAnimator anim2 = controller.dockAnimator;
            if (anim2 != null) {
                anim2.cancel();
            }
            ValueAnimator anim3 = controller.gravityAnimator;
            if (anim3 != null) {
                anim3.cancel();
            }
            controller.gravityAnimator = null;

            controller.cancelSnap();
            controller.cancelMove();
            controller.stopOrbit();

            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startX = controller.params().x;
            startY = controller.params().y;
            dragged = false;
            pinching = false;
            downTime = event.getEventTime();

            // A tracker left from an unfinished gesture is recycled before a new one is obtained.
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            VelocityTracker tracker = VelocityTracker.obtain();
            tracker.addMovement(event);
            velocityTracker = tracker;

            controller.cancelPendingTap();

            // A mode 1 task posted as pendingTap. It is removed if the finger passes the slop,
            // lifts, is cancelled, or a second finger starts a pinch.
            ControllerTask task = new ControllerTask(controller, 1);
            controller.pendingTap = task;
            view.postDelayed(task, PetOverlayService.defaultFrameDelayMs);

            if (!controller.menuOpen) {
                DartEventSender sender = controller.eventSender;
                if (sender != null) {
                    sender.invokeMethod("onDragStart", null, null);
                }
            }
            return true;
        }

        if (actionMasked == MotionEvent.ACTION_UP) {
            controller.cancelPendingTap();

            // A pinch ends the gesture with no tap, fling, dock or drag-end handling.
            if (pinching) {
                pinching = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = null;
                return true;
            }

            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }

            if (velocityTracker != null) {
                // Units of 1000 give velocities in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
            }

            float vx = (velocityTracker != null ? velocityTracker.getXVelocity() : 0.0f);

            float vy = (velocityTracker != null ? velocityTracker.getYVelocity() : 0.0f);

            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = null;

            // A tap is a release within 400 ms without a drag. It skips docking, physics and the
            // idle task.
            if (!dragged && event.getEventTime() - downTime < 400) {
                DartEventSender sender = controller.eventSender;
                if (sender != null) {
                    sender.invokeMethod("onTap", null, null);
                }
                return true;
            }

            // Example on a 1080 px screen: x 40 docks left; x 900 with width 200 reaches 1100 >
            // 1020 and docks right; x 300 with width 200 stays free.
            Rect bounds = service.getScreenBounds();
            int width = bounds.width();

            // Away from both edges (or docking off): fling or fall; otherwise dock to the nearer side
            if (controller.params().x > 60 && controller.params().x + controller.params().width < width - 60 || Checks.areEqual(service.dockMode, "off")) {
                // A drag faster than 250 px/s on either axis flings; anything slower falls from
                // rest.
                if (dragged && (Math.abs(vx) > 250.0f || Math.abs(vy) > 250.0f)) {
                    float startX = controller.params().x;
                    float startY = controller.params().y;
                    float duration = 700;
                    // Damping is 0.55 scaled by the 700 ms duration in seconds, so 0.385.
                    // FlingListener gets it with the start position and both velocities, and
                    // BounceEndListener starts gravity from vy when the fling ends.
                    float damp = 0.55f * (duration / 1000.0f);

                    ValueAnimator prevAnim = controller.flingAnimator;
                    if (prevAnim != null) {
                        prevAnim.cancel();
                    }

                    ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
                    anim.setDuration((long) duration);
                    anim.setInterpolator(new DecelerateInterpolator(2.0f));
                    anim.addUpdateListener(new FlingListener(controller, startX, vx, damp, startY, vy));
                    anim.addListener(new BounceEndListener(controller, vy));
                    anim.start();
                    controller.flingAnimator = anim;
                } else {
                    controller.startGravity(0.0f);
                }
            } else {
                // Side -1 near the left edge, otherwise 1. The null mode makes dock use the
                // service's dock mode.
                int side = controller.params().x <= 60 ? -1 : 1;
                controller.dock(null, side);
            }

            // Sent after every release that is not a tap or a pinch, including releases that dock.
            DartEventSender sender = controller.eventSender;
            if (sender != null) {
                KeyValuePair<String, Object> kv1 = new KeyValuePair<>("vx", Double.valueOf((double) vx));
                KeyValuePair<String, Object> kv2 = new KeyValuePair<>("vy", Double.valueOf((double) vy));
                Map<String, Object> dataMap = MapUtil.mapOf(kv1, kv2);
                sender.invokeMethod("onDragEnd", dataMap, null);
            }

            // PetIdleTask is wrapped in TaskRunnable mode 3 and runs 750 ms after release, only
            // when the overlay view exists.
            PetIdleTask idleTask = new PetIdleTask(controller);
            OverlayView overlay = controller.overlayView;
            if (overlay != null) {
                TaskRunnable taskRunnable = new TaskRunnable(idleTask, 3);
                overlay.postDelayed(taskRunnable, 750L);
            }
            return true;

        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            if (pinching && event.getPointerCount() >= 2) {
                float currentDist = pinchDistance(event);
                float startDist = pinchStartDistance;
                // A zero starting spacing is skipped, so the ratio never divides by zero.
                if (startDist > 0.0f) {
                    // Example: start scale 1.0 with fingers going from 200 to 300 px apart gives
                    // 1.5; results are bounded to 0.1..2.0. Changes of 0.005 or less are skipped,
                    // so small jitter does not re-apply settings.
                    float newScale = MathUtil.clampFloat(startScale * currentDist / startDist, 0.1f, 2.0f);
                    if (Math.abs(newScale - service.petScale) > 0.005f) {
                        // Only the scale changes; the physics flag and dock mode are passed
                        // through as they are.
                        service.applyPetSettings(newScale, service.physicsEnabled, service.dockMode);

                        DartEventSender sender = controller.eventSender;
                        if (sender != null) {
                            Map<String, Object> dataMap = Collections.singletonMap("scale", Double.valueOf((double) newScale));
                            sender.invokeMethod("onScaleChanged", dataMap, null);
                        }
                    }
                }
                return true;
            }

            float currentRawX = event.getRawX();
            float currentRawY = event.getRawY();
            float dx = currentRawX - downRawX;
            float dy = currentRawY - downRawY;

            float distance = (float) Math.hypot(dx, dy);
            int touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();

            // Beyond the platform touch slop the gesture becomes a drag and the pending tap is
            // dropped.
            if (distance > touchSlop) {
                controller.cancelPendingTap();
                dragged = true;
            }

            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }

            if (dragged) {
                // Position is the down origin plus the raw delta, and updateLayout then clamps it
                // onto the screen.
                controller.params().x = MathUtil.roundToInt(startX + dx);
                controller.params().y = MathUtil.roundToInt(startY + dy);

                controller.updateLayout();

                DartEventSender sender = controller.eventSender;
                if (sender != null) {
                    Map<String, Object> dataMap = Collections.singletonMap("dx", Double.valueOf((double) dx));
                    // onDrag carries only the horizontal delta.
                    sender.invokeMethod("onDrag", dataMap, null);
                }
            }
            return true;

        } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture reports onDragEnd with zero velocities but starts no fling,
            // gravity or docking.
            controller.cancelPendingTap();
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = null;

            if (!controller.menuOpen) {
                DartEventSender sender = controller.eventSender;
                if (sender != null) {
                    KeyValuePair<String, Object> kv1 = new KeyValuePair<>("vx", zeroValue);
                    KeyValuePair<String, Object> kv2 = new KeyValuePair<>("vy", zeroValue);
                    Map<String, Object> dataMap = MapUtil.mapOf(kv1, kv2);
                    sender.invokeMethod("onDragEnd", dataMap, null);
                }
            }
            return true;

        } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // Only the second finger starts a pinch; a third one does not restart it.
            if (event.getPointerCount() == 2 && !controller.menuOpen) {
                controller.cancelPendingTap();
                pinching = true;
                pinchStartDistance = pinchDistance(event);
                startScale = service.petScale;
            }
            return true;

        } else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // The pointer count still includes the lifting finger, so 2 or fewer means at most one
            // remains.
            if (pinching && event.getPointerCount() <= 2) {
                pinching = false;
            }
            return true;

        } else {
            // Any other action is left unconsumed.
            return false;
        }
    }
}
