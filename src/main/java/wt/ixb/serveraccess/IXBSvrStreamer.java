package wt.ixb.serveraccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.ixb.clientAccess.IXBCommonStreamer;

public class IXBSvrStreamer implements IXBCommonStreamer
{
  private static final long serialVersionUID = 1L;

  private final List<File> files;
  private final Map<String, Object> attribs = new HashMap<String, Object>();

  public IXBSvrStreamer(File file)
  {
    files = new ArrayList<File>();
    files.add(file);
  }

  public IXBSvrStreamer(List<File> files)
  {
    this.files = new ArrayList<File>(files);
  }

  public File getFile()
  {
    return files.isEmpty() ? null : files.get(0);
  }

  public File[] getFiles()
  {
    return files.toArray(new File[files.size()]);
  }

  public String getInFileName()
  {
    File file = getFile();
    return file == null ? null : file.getName();
  }

  public void setAttrib(String name, Object value)
  {
    attribs.put(name, value);
  }
}
