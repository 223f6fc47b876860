package wt.query.template;

public class DelegationXSLSpec extends XSLSpec
{
    static final long serialVersionUID = 1;

    private final String serviceName;

    public DelegationXSLSpec(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }
}
