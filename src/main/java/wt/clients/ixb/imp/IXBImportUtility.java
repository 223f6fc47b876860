package wt.clients.ixb.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class IXBImportUtility
{
  public boolean doesFileExist(String fileName)
  {
    return fileName != null && fileName.length() > 0 && new File(fileName).isFile();
  }

  public InputStream getFileInputStream(String fileName) throws FileNotFoundException
  {
    return new FileInputStream(fileName);
  }
}
