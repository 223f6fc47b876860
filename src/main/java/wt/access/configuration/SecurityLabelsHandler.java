package wt.access.configuration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wt.access.CustomSecurityLabelValueTranslator;
import wt.access.UnrestrictedPrincipalEvaluator;
import wt.lifecycle.State;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;

public class SecurityLabelsHandler extends DefaultHandler
{
    private SecurityLabelsConfiguration configuration;
    private AgreementConfiguration agreementConfiguration;
    private SecurityLabel label;
    private SecurityLabelValue value;
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startDocument() throws SAXException
    {
        try
        {
            configuration = SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
        }
        catch (WTException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        text.setLength(0);
        String name = elementName(localName, qName);
        if ("SecurityLabelsConfiguration".equals(name))
        {
            configuration.setEnabled(isTrue(attributes.getValue("enabled")));
        }
        else if ("AgreementConfiguration".equals(name))
        {
            agreementConfiguration = new AgreementConfiguration();
            agreementConfiguration.setEnabled(isTrue(attributes.getValue("enabled")));
        }
        else if ("SecurityLabel".equals(name) || "CustomSecurityLabel".equals(name))
        {
            label = new SecurityLabel(attributes.getValue("name"));
            label.setEnabled(isTrue(attributes.getValue("enabled")));
            label.setCustomLabel("CustomSecurityLabel".equals(name));
        }
        else if ("SecurityLabelValue".equals(name) && label != null)
        {
            value = new SecurityLabelValue(attributes.getValue("name"));
            value.setEnabled(isTrue(attributes.getValue("enabled")));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String name = elementName(localName, qName);
        String content = text.toString().trim();
        text.setLength(0);
        try
        {
            if ("SecurityLabelValue".equals(name) && value != null)
            {
                value.setResourceClass(label.getSecurityLabelValueResourceClass());
                label.getSecurityLabelValues().put(value.getName(), value);
                value = null;
            }
            else if (("SecurityLabel".equals(name) || "CustomSecurityLabel".equals(name)) && label != null)
            {
                configuration.getSecurityLabels().put(label.getName(), label);
                if (label.isCustomLabel())
                {
                    configuration.getCustomSecurityLabels().put(label.getName(), label);
                }
                else
                {
                    configuration.getStandardSecurityLabels().put(label.getName(), label);
                }
                label = null;
            }
            else if ("AgreementConfiguration".equals(name) && agreementConfiguration != null)
            {
                configuration.setAgreementConfiguration(agreementConfiguration);
                agreementConfiguration = null;
            }
            else if (value != null)
            {
                setValueProperty(name, content);
            }
            else if (label != null)
            {
                setLabelProperty(name, content);
            }
            else if (agreementConfiguration != null)
            {
                setAgreementProperty(name, content);
            }
        }
        catch (Exception e)
        {
            throw new SAXException("Invalid security labels configuration element " + name + ": " + content, e);
        }
    }

    private void setLabelProperty(String name, String content) throws WTException
    {
        if ("SecurityLabelResourceKey".equals(name))
        {
            label.setSecurityLabelResourceKey(content);
        }
        else if ("SecurityLabelParameter".equals(name))
        {
            label.setSecurityLabelParameter(content);
        }
        else if ("SecurityLabelValueResourceClass".equals(name))
        {
            label.setSecurityLabelValueResourceClass(content);
        }
        else if ("SecurityLabelAttributeTypeId".equals(name))
        {
            int separator = content.lastIndexOf('|');
            label.setSecurityLabelAttributeTypeId(TypedUtility.getAttributeTypeIdentifier(content.substring(separator + 1),
                  TypedUtility.getTypeIdentifier(content.substring(0, separator))));
        }
    }

    private void setValueProperty(String name, String content) throws Exception
    {
        if ("UnrestrictedPrincipal".equals(name))
        {
            WTPrincipal principal = getPrincipal(content);
            value.setUnrestrictedPrincipal(principal == null ? null : WTPrincipalReference.newWTPrincipalReference(principal));
        }
        else if ("EvaluatorClass".equals(name))
        {
            value.setEvaluatorClass((UnrestrictedPrincipalEvaluator) Class.forName(content).newInstance());
        }
        else if ("TranslatorClass".equals(name))
        {
            value.setTranslatorClass((CustomSecurityLabelValueTranslator) Class.forName(content).newInstance());
        }
        else if ("DownloadAckUsers".equals(name))
        {
            value.setDownloadAckUsers(SecurityLabelValue.DownloadAckUsers.valueOf(content));
        }
        else if ("DownloadAckMessageKey".equals(name))
        {
            value.setDownloadAckMessageKey(content);
        }
        else if ("AgreementType".equals(name))
        {
            value.setAgreementType(TypedUtility.getTypeIdentifier(content));
        }
    }

    private void setAgreementProperty(String name, String content) throws WTException
    {
        if ("AgreementManagersGroup".equals(name))
        {
            WTPrincipal group = getPrincipal(content);
            agreementConfiguration.setAgreementManagersGroup(group == null ? null : WTPrincipalReference.newWTPrincipalReference(group));
        }
        else if ("AgreementLifecycleState".equals(name))
        {
            agreementConfiguration.setAgreementLifecycleState(State.toState(content));
        }
        else if ("AgreementCabinetDomain".equals(name))
        {
            agreementConfiguration.setAgreementCabinetDomain(content);
        }
        else if ("ContextBasedAgreementType".equals(name))
        {
            agreementConfiguration.setContextBasedAgreementType(TypedUtility.getTypeIdentifier(content));
        }
        else if ("SelectAuthorizedSecurityLabelValuesStep".equals(name))
        {
            agreementConfiguration.setSelectAuthorizedSecurityLabelValuesStep(content);
        }
        else if ("AuthorizedSecurityLabelValuesDefault".equals(name))
        {
            agreementConfiguration.setAuthorizedSecurityLabelValuesDefault(content);
        }
    }

    private static WTPrincipal getPrincipal(String name) throws WTException
    {
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            return OrganizationServicesHelper.manager.getPrincipal(name);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }

    static String elementName(String localName, String qName)
    {
        return (localName == null || localName.length() == 0) ? qName : localName;
    }

    static boolean isTrue(String flag)
    {
        return flag == null || Boolean.parseBoolean(flag);
    }
}
