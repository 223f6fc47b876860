package wt.clients.ixb.util;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import wt.ixb.clientAccess.ExpImpServerRequestor;

public class IXBClientUtil
{
  public static void showErrorDialog(Component parent, String title, String message)
  {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static boolean fileIsWritable(String fileName)
  {
    File f = new File(fileName);
    if (f.exists())
      return f.canWrite();
    File dir = f.getAbsoluteFile().getParentFile();
    return dir != null && dir.canWrite();
  }

  public void saveLog(Component parent, ExpImpServerRequestor requestor)
  {
    JFileChooser chooser = new JFileChooser();
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
      return;
    File file = chooser.getSelectedFile();
    try (Writer out = new FileWriter(file)) {
      out.write(requestor.getMessages());
    }
    catch (IOException e) {
      showErrorDialog(parent, file.getPath(), e.getLocalizedMessage());
    }
  }
}
