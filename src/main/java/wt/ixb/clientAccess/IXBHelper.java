package wt.ixb.clientAccess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import wt.services.ServiceFactory;

public class IXBHelper
{
  public static final IXBService service = ServiceFactory.getService(IXBService.class);

  private IXBHelper() {
  }

  public static InputStream stringToInputStream(String content, String encoding) throws UnsupportedEncodingException
  {
    return new ByteArrayInputStream(content.getBytes(encoding));
  }
}
