package wt.access.configuration;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SecurityLabel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private boolean enabled;
    private boolean customLabel;
    private String securityLabelResourceKey;
    private String securityLabelParameter;
    private String securityLabelValueResourceClass;
    private AttributeTypeIdentifier securityLabelAttributeTypeId;
    private final Map<String,SecurityLabelValue> securityLabelValues = new HashMap<String,SecurityLabelValue>();

    public SecurityLabel(String name)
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

    public boolean isCustomLabel()
    {
        return customLabel;
    }

    protected void setCustomLabel(boolean customLabel)
    {
        this.customLabel = customLabel;
    }

    public String getSecurityLabelResourceKey()
    {
        return securityLabelResourceKey;
    }

    protected void setSecurityLabelResourceKey(String securityLabelResourceKey)
    {
        this.securityLabelResourceKey = securityLabelResourceKey;
    }

    public String getSecurityLabelParameter()
    {
        return securityLabelParameter;
    }

    protected void setSecurityLabelParameter(String securityLabelParameter)
    {
        this.securityLabelParameter = securityLabelParameter;
    }

    public String getSecurityLabelValueResourceClass()
    {
        return securityLabelValueResourceClass;
    }

    protected void setSecurityLabelValueResourceClass(String securityLabelValueResourceClass)
    {
        this.securityLabelValueResourceClass = securityLabelValueResourceClass;
    }

    public AttributeTypeIdentifier getSecurityLabelAttributeTypeId()
    {
        return securityLabelAttributeTypeId;
    }

    protected void setSecurityLabelAttributeTypeId(AttributeTypeIdentifier securityLabelAttributeTypeId)
    {
        this.securityLabelAttributeTypeId = securityLabelAttributeTypeId;
    }

    public Map<String,SecurityLabelValue> getSecurityLabelValues()
    {
        return securityLabelValues;
    }

    public SecurityLabelValue getSecurityLabelValue(String valueName)
    {
        return securityLabelValues.get(valueName);
    }
}
