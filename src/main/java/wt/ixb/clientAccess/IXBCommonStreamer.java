package wt.ixb.clientAccess;

import java.io.File;
import java.io.Serializable;

public interface IXBCommonStreamer extends Serializable
{
  File getFile();

  String getInFileName();

  File[] getFiles();

  void setAttrib(String name, Object value);
}
