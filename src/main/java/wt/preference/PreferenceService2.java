package wt.preference;

import java.util.HashSet;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTUser;
import wt.util.WTException;

public interface PreferenceService2 {

    public PreferenceDefinition getPreferenceDefinition(String definitionName) throws WTException;

    public Object getValue(String definitionName, String clientName) throws WTException;

    public Object getValue(String definitionName, String clientName, WTContainer container) throws WTException;

    public Object getValue(String definitionName, WTContainer container, WTUser user) throws WTException;

    public Object getValue(String definitionName, String clientName, WTUser user) throws WTException;

    public Object getValue(WTUser user, String definitionName, String clientName) throws WTException;

    public Object getValue(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException;

    public Object getValue(WTContainerRef containerRef, String definitionName, String clientName, WTUser user) throws WTException;

    public void setValue(String definitionName, Object value, WTUser user) throws WTException;

    public void setValue(String definitionName, Object value, Boolean locked) throws WTException;

    public PreferenceInstance getPreferenceInstance(String definitionName, WTContainer container, WTUser user) throws WTException;

    public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException;

    public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException;

    public HashSet getMultiValuedPreferenceInstances(String definitionName, String clientName, WTContainerRef containerRef, WTUser user) throws WTException;
}
