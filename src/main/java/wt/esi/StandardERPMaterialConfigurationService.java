package wt.esi;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.inf.container.WTContainerRef;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceHelper;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardERPMaterialConfigurationService extends StandardManager implements ERPMaterialConfigurationService {

    private static final String CLASSNAME = StandardERPMaterialConfigurationService.class.getName();

    static final String AUTOMATED_CREATION_SOFT_TYPES = "/wt/esi/automatedERPMaterialCreationSoftTypes";
    static final String PREFERENCE_CLIENT = "WINDCHILL";

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardERPMaterialConfigurationService newStandardERPMaterialConfigurationService() throws WTException {
        StandardERPMaterialConfigurationService instance = new StandardERPMaterialConfigurationService();
        instance.initialize();
        return instance;
    }

    public Set getSoftTypesForAutomatedERPMaterialCreation(WTContainerRef containerRef) throws WTException {
        Set<String> types = new HashSet<String>();
        HashSet instances = PreferenceHelper.service.getMultiValuedPreferenceInstances(AUTOMATED_CREATION_SOFT_TYPES, PREFERENCE_CLIENT, containerRef, null);
        if (instances == null)
            return types;
        for (Iterator it = instances.iterator(); it.hasNext();) {
            String type = ((MultiValuedPreferenceInstance) it.next()).getValueValue();
            if (type != null && type.trim().length() > 0)
                types.add(type.trim());
        }
        return types;
    }
}
