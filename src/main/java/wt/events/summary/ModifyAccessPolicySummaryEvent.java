package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.access.AccessPermissionType;
import wt.admin.AdministrativeDomain;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public class ModifyAccessPolicySummaryEvent extends StandardSummaryEvent implements Serializable {

    private final List<Object[]> policyChanges = new ArrayList<Object[]>();

    public ModifyAccessPolicySummaryEvent( String key ) {
        super( key );
    }

    public static ModifyAccessPolicySummaryEvent getSummaryEvent() throws WTException {
        return (ModifyAccessPolicySummaryEvent)StandardSummaryEvent.getSummaryEvent( ModifyAccessPolicySummaryEvent.class );
    }

    public List<Object[]> getPolicyChanges() {
        return this.policyChanges;
    }

    public void contribute( AdministrativeDomain domain, String typeId, State state, WTPrincipalReference principalRef,
            boolean allExceptPrincipal, AccessPermissionType permissionType, long permissionMask ) throws WTException {
        policyChanges.add( new Object[] { domain, typeId, state, principalRef, Boolean.valueOf( allExceptPrincipal ), permissionType,
                Long.valueOf( permissionMask ) } );
    }
}
