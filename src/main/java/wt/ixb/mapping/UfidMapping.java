package wt.ixb.mapping;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = WTObject.class, tableProperties = @TableProperties(tableName = "IxbUfidMapping"))
public class UfidMapping extends _UfidMapping {
    static final long serialVersionUID = 1;

    public static UfidMapping newUfidMapping(String localUfid, String birthUfid, String containerId) throws WTException {
        UfidMapping instance = new UfidMapping();
        try {
            instance.setLocalUfid(localUfid);
            instance.setBirthUfid(birthUfid);
            instance.setContainerId(containerId);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return instance;
    }
}
