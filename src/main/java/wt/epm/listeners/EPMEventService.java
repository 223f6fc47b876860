package wt.epm.listeners;

import java.util.Vector;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public interface EPMEventService {

    void dispatchCheckInCompleteEvent(Vector checkedInObjects, ConfigSpec configSpec) throws WTException;
}
