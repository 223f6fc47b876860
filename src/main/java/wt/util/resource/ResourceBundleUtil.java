package wt.util.resource;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public final class ResourceBundleUtil
{
  public static enum PseudoMode
  {
    brackets,
    accents,
    mixed;

    private static final String PLAIN = "AEIOUaeiou";
    private static final String ACCENTED = "\u00c4\u00c9\u00ce\u00d6\u00dc\u00e4\u00e9\u00ee\u00f6\u00fc";

    public String substitute(String text)
    {
      if (text == null)
        return null;
      if (this == brackets)
        return "[" + text + "]";
      StringBuilder sb = new StringBuilder(text.length() + 2);
      boolean inArgument = false;
      for (char c : text.toCharArray()) {
        if (c == '{')
          inArgument = true;
        else if (c == '}')
          inArgument = false;
        int i = PLAIN.indexOf(c);
        sb.append((i >= 0 && !inArgument) ? ACCENTED.charAt(i) : c);
      }
      return (this == mixed) ? "[" + sb + "]" : sb.toString();
    }
  }

  public static final boolean PSEUDO_INSTALLED = Boolean.getBoolean("wt.util.resource.pseudo");

  public static final PseudoMode PSEUDO_MODE = PseudoMode.valueOf(System.getProperty("wt.util.resource.pseudoMode", PseudoMode.accents.name()));

  private ResourceBundleUtil()
  {
  }

  public static void main(String[] args)
  {
    if (args.length == 0) {
      System.err.println("usage: " + ResourceBundleUtil.class.getName() + " <bundle> [<locale>]");
      return;
    }
    Locale locale = (args.length > 1) ? Locale.forLanguageTag(args[1].replace('_', '-')) : Locale.getDefault();
    ResourceBundle bundle = ResourceBundle.getBundle(args[0], locale);
    for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
      String key = keys.nextElement();
      System.out.println(key + "=" + bundle.getObject(key));
    }
  }
}
