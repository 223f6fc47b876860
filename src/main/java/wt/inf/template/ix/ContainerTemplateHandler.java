package wt.inf.template.ix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import wt.facade.ixb.ImportProperties;
import wt.inf.template.WTContainerTemplateException;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.util.WTException;

public class ContainerTemplateHandler extends ApplicationImportHandlerTemplate {

  public InputStream getContentAsInputStream(String contentName) throws WTException
  {
    try
    {
      File loadDir = new File(ImportProperties.DEFAULT_LOAD_PATH).getCanonicalFile();
      File content = new File(loadDir, contentName).getCanonicalFile();
      if (!content.getPath().startsWith(loadDir.getPath() + File.separator))
        throw new IOException("File is outside the load directory: " + contentName);
      return new FileInputStream(content);
    }
    catch (IOException e)
    {
      throw new WTContainerTemplateException(e);
    }
  }
}
