package wt.ixb.clientAccess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import wt.util.WTContext;

public class IXBStreamer implements IXBCommonStreamer
{
  private static final long serialVersionUID = 1L;
  private static final int BUFFER_SIZE = 8192;

  private transient InputStream in;
  private transient byte[] bytes;
  private transient File file;
  private String inFileName;
  private String direction;
  private final Map<String, Object> attribs = new HashMap<String, Object>();

  public IXBStreamer(InputStream in, String direction)
  {
    this.in = in;
    this.direction = direction;
  }

  public IXBStreamer(InputStream in, String inFileName, String direction)
  {
    this(in, direction);
    this.inFileName = inFileName;
  }

  public IXBStreamer(File file, String direction)
  {
    this.file = file;
    this.inFileName = file.getName();
    this.direction = direction;
  }

  public File getFile()
  {
    return file;
  }

  public String getInFileName()
  {
    return inFileName;
  }

  public File[] getFiles()
  {
    return file == null ? new File[0] : new File[] { file };
  }

  public void setAttrib(String name, Object value)
  {
    attribs.put(name, value);
  }

  public String getDirection()
  {
    return direction;
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
    if (in != null) {
      bytes = in.readAllBytes();
      in.close();
      in = null;
    }
    InputStream source = bytes != null ? new ByteArrayInputStream(bytes) : (file != null ? new FileInputStream(file) : null);
    if (source == null) {
      out.writeInt(-1);
      return;
    }
    try {
      byte[] buf = new byte[BUFFER_SIZE];
      int n;
      while ((n = source.read(buf)) > 0) {
        out.writeInt(n);
        out.write(buf, 0, n);
      }
      out.writeInt(0);
    }
    finally {
      source.close();
    }
  }

  private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException
  {
    input.defaultReadObject();
    int n = input.readInt();
    if (n < 0)
      return;
    Object target = "stream_to_client".equals(direction) ? WTContext.getContext().get("user.client_save_as_file") : null;
    if (target != null)
      file = new File(target.toString());
    else {
      file = File.createTempFile("ixb", inFileName != null ? "_" + new File(inFileName).getName() : ".tmp");
      file.deleteOnExit();
    }
    try (OutputStream out = new FileOutputStream(file)) {
      byte[] buf = new byte[BUFFER_SIZE];
      while (n > 0) {
        if (buf.length < n)
          buf = new byte[n];
        input.readFully(buf, 0, n);
        out.write(buf, 0, n);
        n = input.readInt();
      }
    }
  }
}
