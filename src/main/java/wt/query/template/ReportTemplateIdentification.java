package wt.query.template;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ReportTemplateIdentification extends IdentificationObject
{
    static final long serialVersionUID = 1;

    private String name;

    public static ReportTemplateIdentification newReportTemplateIdentification(ReportTemplate reportTemplate, String name)
            throws WTException
    {
        ReportTemplateIdentification identification = new ReportTemplateIdentification();
        identification.name = name;
        return identification;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException
    {
        this.name = name;
    }

    public String getIdentity()
    {
        return name;
    }

    protected void setToObject(Identified obj) throws WTException
    {
        try {
            ((ReportTemplate) obj).setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
