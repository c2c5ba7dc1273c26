package actions;

import java.util.ArrayList;

/** Actions waiting to run in order; while blocker is set, none runs. */
public final class ActionQueue {
    /**
     * A raw list, so whoever reads an action must cast it.
     */
    public final ArrayList pendingActions = new ArrayList();
    public Object blocker;
}
