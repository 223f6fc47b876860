/*
 * A persistable baseline type that the GenAsPersistable annotation declares as a WTObject
 * implementing NonStrictBaseline.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.WTObject;
import wt.util.WTException;
import wt.vc.baseline.NonStrictBaseline;

@GenAsPersistable(superClass = WTObject.class, interfaces = {
		NonStrictBaseline.class })
public class WTMarkUpBaseline extends _WTMarkUpBaseline {
	static final long serialVersionUID = 1L;

	// Creates the object and runs initialize before returning it, which plain construction skips.
	public static WTMarkUpBaseline newWTMarkUpBaseline() throws WTException {
		WTMarkUpBaseline baseline = new WTMarkUpBaseline();
		baseline.initialize();
		return baseline;
	}
}
