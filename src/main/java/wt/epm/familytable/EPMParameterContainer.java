package wt.epm.familytable;

import java.util.Map;

import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface EPMParameterContainer extends Persistable {

    public Map getParameterValues() throws WTException;

    public void setParameterValues(Map parameterValues) throws WTPropertyVetoException;
}
