package wt.access.configuration;

import com.ptc.core.meta.common.TypeIdentifier;

import java.io.Serializable;

import wt.access.CustomSecurityLabelValueTranslator;
import wt.access.UnrestrictedPrincipalEvaluator;
import wt.org.WTPrincipalReference;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;

public class SecurityLabelValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum DownloadAckUsers { NONE, ALL_AUTHORIZED, AGREEMENT_AUTHORIZED }

    private final String name;
    private boolean enabled;
    private WTPrincipalReference unrestrictedPrincipal;
    private UnrestrictedPrincipalEvaluator evaluatorClass;
    private CustomSecurityLabelValueTranslator translatorClass;
    private DownloadAckUsers downloadAckUsers = DownloadAckUsers.NONE;
    private String downloadAckMessageKey;
    private TypeIdentifier agreementType;
    private String resourceClass;

    public SecurityLabelValue(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    protected void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public WTPrincipalReference getUnrestrictedPrincipal()
    {
        return unrestrictedPrincipal;
    }

    protected void setUnrestrictedPrincipal(WTPrincipalReference unrestrictedPrincipal)
    {
        this.unrestrictedPrincipal = unrestrictedPrincipal;
    }

    public UnrestrictedPrincipalEvaluator getEvaluatorClass()
    {
        return evaluatorClass;
    }

    protected void setEvaluatorClass(UnrestrictedPrincipalEvaluator evaluatorClass)
    {
        this.evaluatorClass = evaluatorClass;
    }

    public CustomSecurityLabelValueTranslator getTranslatorClass()
    {
        return translatorClass;
    }

    protected void setTranslatorClass(CustomSecurityLabelValueTranslator translatorClass)
    {
        this.translatorClass = translatorClass;
    }

    public DownloadAckUsers getDownloadAckUsers()
    {
        return downloadAckUsers;
    }

    protected void setDownloadAckUsers(DownloadAckUsers downloadAckUsers)
    {
        this.downloadAckUsers = downloadAckUsers;
    }

    public String getDownloadAckMessageKey()
    {
        return downloadAckMessageKey;
    }

    protected void setDownloadAckMessageKey(String downloadAckMessageKey)
    {
        this.downloadAckMessageKey = downloadAckMessageKey;
    }

    public LocalizableMessage getDownloadAckMessage()
    {
        if (downloadAckMessageKey == null)
        {
            return null;
        }
        if (resourceClass == null)
        {
            return new LocaleIndependentMessage(downloadAckMessageKey);
        }
        return new WTMessage(resourceClass, downloadAckMessageKey, null);
    }

    protected void setResourceClass(String resourceClass)
    {
        this.resourceClass = resourceClass;
    }

    public TypeIdentifier getAgreementType()
    {
        return agreementType;
    }

    protected void setAgreementType(TypeIdentifier agreementType)
    {
        this.agreementType = agreementType;
    }
}
