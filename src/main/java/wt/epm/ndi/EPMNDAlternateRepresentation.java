package wt.epm.ndi;

import java.util.Collection;

import wt.util.WTException;

public interface EPMNDAlternateRepresentation {

    public int getAlternateRepID() throws WTException;

    public int getAppAttrs() throws WTException;

    public int getGenAttrs() throws WTException;

    public int getMasterRepID() throws WTException;

    public Collection getDefinitionRules() throws WTException;

    public Collection getResultRules() throws WTException;
}
