package wt.epm.familytable;

import java.util.Map;

import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface EPMFeatureContainer extends Persistable {

    public Map getFeatureValues() throws WTException;

    public void setFeatureValues(Map featureValues) throws WTPropertyVetoException;
}
