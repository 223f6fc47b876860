package wt.util.xml.xslt;

import java.io.IOException;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

public interface SAXXMLSource extends XMLSource {

   void produceEvents(DocumentHandler documentHandler) throws SAXException;

   String getBaseURI();

   default Source getSource() {
      final SAXXMLSource events = this;
      Parser parser = new Parser() {
         private DocumentHandler handler;

         public void setLocale(Locale locale) {
         }

         public void setEntityResolver(EntityResolver resolver) {
         }

         public void setDTDHandler(DTDHandler handler) {
         }

         public void setDocumentHandler(DocumentHandler handler) {
            this.handler = handler;
         }

         public void setErrorHandler(ErrorHandler handler) {
         }

         public void parse(InputSource source) throws SAXException, IOException {
            handler.startDocument();
            events.produceEvents(handler);
            handler.endDocument();
         }

         public void parse(String systemId) throws SAXException, IOException {
            parse(new InputSource(systemId));
         }
      };
      InputSource input = new InputSource();
      input.setSystemId(getBaseURI());
      return new SAXSource(new ParserAdapter(parser), input);
   }
}
