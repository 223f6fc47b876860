package wt.util.xml.xslt;

import javax.xml.transform.Source;

public class Stylesheet {

   private final XMLSource xmlSource;

   public Stylesheet(XMLSource xmlSource) {
      this.xmlSource = xmlSource;
   }

   public Source getSource() {
      return xmlSource.getSource();
   }
}
