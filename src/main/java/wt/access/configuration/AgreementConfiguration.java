package wt.access.configuration;

import com.ptc.core.meta.common.TypeIdentifier;

import java.io.Serializable;

import wt.lifecycle.State;
import wt.org.WTPrincipalReference;

public class AgreementConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private WTPrincipalReference agreementManagersGroup;
    private State agreementLifecycleState;
    private String agreementCabinetDomain;
    private TypeIdentifier contextBasedAgreementType;
    private String selectAuthorizedSecurityLabelValuesStep;
    private String authorizedSecurityLabelValuesDefault;

    public boolean isEnabled()
    {
        return enabled;
    }

    protected void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public WTPrincipalReference getAgreementManagersGroup()
    {
        return agreementManagersGroup;
    }

    protected void setAgreementManagersGroup(WTPrincipalReference agreementManagersGroup)
    {
        this.agreementManagersGroup = agreementManagersGroup;
    }

    public State getAgreementLifecycleState()
    {
        return agreementLifecycleState;
    }

    protected void setAgreementLifecycleState(State agreementLifecycleState)
    {
        this.agreementLifecycleState = agreementLifecycleState;
    }

    public String getAgreementCabinetDomain()
    {
        return agreementCabinetDomain;
    }

    protected void setAgreementCabinetDomain(String agreementCabinetDomain)
    {
        this.agreementCabinetDomain = agreementCabinetDomain;
    }

    public TypeIdentifier getContextBasedAgreementType()
    {
        return contextBasedAgreementType;
    }

    protected void setContextBasedAgreementType(TypeIdentifier contextBasedAgreementType)
    {
        this.contextBasedAgreementType = contextBasedAgreementType;
    }

    public String getSelectAuthorizedSecurityLabelValuesStep()
    {
        return selectAuthorizedSecurityLabelValuesStep;
    }

    protected void setSelectAuthorizedSecurityLabelValuesStep(String selectAuthorizedSecurityLabelValuesStep)
    {
        this.selectAuthorizedSecurityLabelValuesStep = selectAuthorizedSecurityLabelValuesStep;
    }

    public String getAuthorizedSecurityLabelValuesDefault()
    {
        return authorizedSecurityLabelValuesDefault;
    }

    protected void setAuthorizedSecurityLabelValuesDefault(String authorizedSecurityLabelValuesDefault)
    {
        this.authorizedSecurityLabelValuesDefault = authorizedSecurityLabelValuesDefault;
    }
}
