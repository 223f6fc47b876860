package wt.federation;

import java.util.Hashtable;

public class CachedAttributeTable {

   private final Hashtable attributes;
   private final long expirationTime;

   public CachedAttributeTable(Hashtable attributes, long expirationTime) {
      this.attributes = attributes;
      this.expirationTime = expirationTime;
   }

   public Hashtable getAttributes() {
      return attributes;
   }

   public long getExpirationTime() {
      return expirationTime;
   }
}
