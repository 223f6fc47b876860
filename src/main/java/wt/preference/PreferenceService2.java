package wt.preference;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.util.WTException;

@RemoteInterface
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

    public void setValue(String definitionName, String clientName, Object value, Boolean locked) throws WTException;

    public void setValue(String definitionName, String clientName, Object value, Boolean locked, WTContainer container) throws WTException;

    public void deleteSitePreferenceInstance(String definitionName, String clientName) throws WTException;

    public void deleteOrgContainerPreferenceInstance(String definitionName, String clientName, OrgContainer container) throws WTException;

    public void deleteWTContainerPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException;

    public Collection<PreferenceDefinition> getPreferenceDefinitionsFromPreferenceCategories(Set<String> definitionNames, List categories) throws WTException;

    public PreferenceClient getPreferenceClient(String clientName) throws WTException;

    public PreferenceClient createPreferenceClient(String clientName, String parentName, String site, String organization, String description, String displayName) throws WTException;

    public void updatePreferenceClient(String clientName, String parentName, String newName, String description, String displayName) throws WTException;

    public void deletePreferenceClient(String clientName) throws WTException;

    public Collection getChildClients(PreferenceClient parent, boolean allDescendants) throws WTException;
}
