package wt.ixb.publicforapps.contextData;

import wt.util.WTException;

public class EPMImportContextData extends ImportContextData
{
    public enum OperationType
    {
        CREATE_IN_PUBLIC_CONTEXT, UPDATE_IN_PUBLIC_CONTEXT, CREATE_IN_PERSONAL_CONTEXT, UPDATE_IN_PERSONAL_CONTEXT
    }

    private OperationType operationType;
    private String authoringApplication;

    public EPMImportContextData() throws WTException
    {
        super();
    }

    public OperationType getOperationType()
    {
        return operationType;
    }

    public void setOperationType(OperationType operationType)
    {
        this.operationType = operationType;
    }

    public String getAuthoringApplication()
    {
        return authoringApplication;
    }

    public void setAuthoringApplication(String authoringApplication)
    {
        this.authoringApplication = authoringApplication;
    }
}
