package wt.query.template;

public class DelegationXSLSpec2 extends XSLSpec
{
    static final long serialVersionUID = 1;

    private final String serviceName;

    public DelegationXSLSpec2(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }
}
