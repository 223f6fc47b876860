package wt.adapter.event;

import wt.util.WTException;

/**
 * Thrown by the task of a vetoable adapter event to veto the event.
 */
public class WTAdapterEventVeto extends WTException {

    static final long serialVersionUID = 1;

    public WTAdapterEventVeto(String message) {
        super(message);
    }
}
