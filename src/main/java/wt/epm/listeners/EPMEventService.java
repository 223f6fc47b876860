package wt.epm.listeners;

import java.util.Vector;

import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public interface EPMEventService {

    void dispatchCheckInCompleteEvent(Vector checkedInObjects, ConfigSpec configSpec) throws WTException;
}
