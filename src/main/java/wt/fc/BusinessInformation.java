package wt.fc;

public interface BusinessInformation extends Persistable
{
	String getBusinessType();
}
