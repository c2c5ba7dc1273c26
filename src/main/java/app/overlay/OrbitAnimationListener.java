/*
 * Moves the pet around a rectangular loop of the given perimeter. Each frame places it from the
 * animator's fraction, not from elapsed time, so one lap lasts one animator cycle. phaseOffset
 * shifts where on the loop the lap starts. The shared IndexHolder remembers the last segment, so
 * work beyond positioning happens only when the segment changes. The controller's orbitFacing
 * remembers the last facing sent to Dart, so onOrbitSegment goes out only when the horizontal
 * direction flips.
 */
package app.overlay;

import android.animation.ValueAnimator;

import java.util.Collections;
import java.util.Map;

import app.securestorage.DartEventSender;
import runtime.IndexHolder;
import util.MathUtil;

public final class OrbitAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final float phaseOffset;
    public final float perimeter;
    public final float edgeLength;
    public final float startX;
    public final float startY;
    public final float sideLength;
    public final float endX;
    public final float endY;
    public final PetController controller;
    public final IndexHolder state;

    public OrbitAnimationListener(float phaseOffset, float perimeter, float edgeLength, float startX, float startY, float sideLength, float endX, float endY, PetController controller, IndexHolder state) {
        this.phaseOffset = phaseOffset;
        this.perimeter = perimeter;
        this.edgeLength = edgeLength;
        this.startX = startX;
        this.startY = startY;
        this.sideLength = sideLength;
        this.endX = endX;
        this.endY = endY;
        this.controller = controller;
        this.state = state;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // distance travelled along the rectangular path
        float position = ((animation.getAnimatedFraction() + this.phaseOffset) % 1.0f) * this.perimeter;
        float edgeLength = this.edgeLength;
        float x = this.startX;
        float y = this.startY;
        int direction = 1;
        int segment;
        // The segments are [0, edge), where x grows from startX; [edge, edge+side) at x = endX,
        // where y falls; [edge+side, 2·edge+side) at y = endY, where x falls from endX; and the
        // rest, where y grows from endY. Example with edge 100 and side 50: position 120 is
        // segment 1 with y = startY - 20.
        if (position < edgeLength) {
            x += position;
            segment = 0;
        } else {
            float sideLength = this.sideLength;
            float endX = this.endX;
            if (position < edgeLength + sideLength) {
                y -= position - edgeLength;
                segment = 1;
                x = endX;
            } else {
                float twoEdges = 2 * edgeLength;
                y = this.endY;
                if (position < twoEdges + sideLength) {
                    x = endX - (position - edgeLength - sideLength);
                    segment = 2;
                } else {
                    // Here y already holds endY, so the result is endY plus the distance travelled
                    // past the third corner.
                    y = position - twoEdges - sideLength + y;
                    segment = 3;
                }
            }
        }
        PetController petController = this.controller;
        petController.params().x = MathUtil.roundToInt(x);
        petController.params().y = MathUtil.roundToInt(y);
        petController.updateLayout();
        IndexHolder state = this.state;
        if (segment != state.value) {
            state.value = segment;
            // Only the horizontal segments set a facing: segment 0 moves toward larger x and faces
            // 1, and segment 2 moves toward smaller x and faces -1. The vertical segments 1 and 3
            // keep the previous facing.
            if (segment == 0 || segment == 2) {
                if (segment != 0) {
                    direction = -1;
                }
                // onOrbitSegment is sent only when the facing actually changes, which is tracked
                // in orbitFacing.
                if (direction != petController.orbitFacing) {
                    petController.orbitFacing = direction;
                    DartEventSender eventSender = petController.eventSender;
                    if (eventSender != null) {
                        Map payload = Collections.singletonMap("dir", Integer.valueOf(direction));
                        eventSender.invokeMethod("onOrbitSegment", payload, null);
                    }
                }
            }
        }
    }
}
