package wt.facade.ixb.staging;

import java.util.Map;

import wt.fc.ObjectReference;
import wt.util.WTException;

public interface IxbOldVsNewMappable {

	public Map<String, ObjectReference> getOldVsNewMap() throws WTException;
}
