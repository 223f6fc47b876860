package wt.ixb.clientAccess;

public interface ExpImpServerRequestor
{
  void addMessage(String message);

  String getMessages();

  void preExpImpRequest();

  void postExpImpRequest();
}
