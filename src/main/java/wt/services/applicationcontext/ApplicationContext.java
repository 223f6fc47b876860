package wt.services.applicationcontext;

public interface ApplicationContext
{
}
