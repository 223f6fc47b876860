package wt.query.template;

import wt.util.WTPropertyVetoException;

public interface _ReportMetadata
{
    public String getName();

    public void setName(String name) throws WTPropertyVetoException;

    public String getDescription();

    public void setDescription(String description) throws WTPropertyVetoException;

    public XSLSpec getXSLSpec();

    public void setXSLSpec(XSLSpec spec) throws WTPropertyVetoException;

    public String getInputPage();

    public void setInputPage(String inputPage) throws WTPropertyVetoException;

    public String getResourceBundle();

    public void setResourceBundle(String resourceBundle) throws WTPropertyVetoException;
}
