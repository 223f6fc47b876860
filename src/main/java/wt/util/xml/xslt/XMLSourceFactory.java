package wt.util.xml.xslt;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

public class XMLSourceFactory {

   private static final XMLSourceFactory FACTORY = new XMLSourceFactory();

   public static XMLSourceFactory getFactory() {
      return FACTORY;
   }

   public XMLSource newURLSource(final File file) {
      return new XMLSource() {
         public Source getSource() {
            return new StreamSource(file);
         }
      };
   }

   public XMLSource newDOMSource(final Node node) {
      return new XMLSource() {
         public Source getSource() {
            return new DOMSource(node);
         }
      };
   }

   public Stylesheet newStylesheet(XMLSource source) {
      return new Stylesheet(source);
   }

   public XSLTransform newXSLTransform(XMLSource source, Stylesheet stylesheet, String baseURI) {
      return new XSLTransform(source.getSource(), stylesheet == null ? null : stylesheet.getSource(), baseURI);
   }
}
