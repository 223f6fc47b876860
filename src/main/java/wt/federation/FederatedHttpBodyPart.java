package wt.federation;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class FederatedHttpBodyPart implements Serializable {

   static final long serialVersionUID = 1;

   private Hashtable headings = new Hashtable();
   private Hashtable headingNames = new Hashtable();
   private byte[] content;

   public FederatedHttpBodyPart() {
   }

   public FederatedHttpBodyPart(byte[] content) {
      this.content = content;
   }

   public void addHeading(String name, String value) {
      String key = name.toLowerCase();
      headingNames.put(key, name);
      headings.put(key, value);
   }

   public String getHeading(String name) {
      return (String) headings.get(name.toLowerCase());
   }

   public Enumeration getHeadingNames() {
      return headingNames.elements();
   }

   public byte[] getContent() {
      return content;
   }

   public void setContent(byte[] content) {
      this.content = content;
   }
}
