package wt.util.xml.xslt;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

public class XSLTransform {

   private final Source source;
   private final Source stylesheet;
   private final String baseURI;

   public XSLTransform(Source source, Source stylesheet, String baseURI) {
      this.source = source;
      this.stylesheet = stylesheet;
      this.baseURI = baseURI;
   }

   public String getBaseURI() {
      return baseURI;
   }

   public Node getNode() throws TransformerException {
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = (stylesheet == null) ? factory.newTransformer() : factory.newTransformer(stylesheet);
      DOMResult result = new DOMResult();
      transformer.transform(source, result);
      return result.getNode();
   }

   public void produceEvents(ContentHandler contentHandler, LexicalHandler lexicalHandler, final ErrorHandler errorHandler)
         throws IOException, SAXException {
      try {
         TransformerFactory factory = TransformerFactory.newInstance();
         Transformer transformer = (stylesheet == null) ? factory.newTransformer() : factory.newTransformer(stylesheet);
         if (errorHandler != null) {
            transformer.setErrorListener(new ErrorListener() {
               public void warning(TransformerException e) throws TransformerException {
                  report(e, false);
               }

               public void error(TransformerException e) throws TransformerException {
                  report(e, true);
               }

               public void fatalError(TransformerException e) throws TransformerException {
                  throw e;
               }

               private void report(TransformerException e, boolean error) throws TransformerException {
                  SAXParseException parseException = new SAXParseException(e.getMessageAndLocation(), null, baseURI, -1, -1, e);
                  try {
                     if (error) {
                        errorHandler.error(parseException);
                     } else {
                        errorHandler.warning(parseException);
                     }
                  } catch (SAXException se) {
                     throw new TransformerException(se);
                  }
               }
            });
         }
         SAXResult result = new SAXResult(contentHandler);
         if (lexicalHandler != null) {
            result.setLexicalHandler(lexicalHandler);
         }
         transformer.transform(source, result);
      } catch (TransformerException e) {
         throw new SAXException(e);
      }
   }
}
