package wt.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.meta.EnumeratedType;
import wt.meta.EnumeratedTypeUtil;

public class EvolvableEnumTypeWrapper implements Evolvable, LocalizableMessage {

   static final long serialVersionUID = 1;

   public static final long EXTERNALIZATION_VERSION_UID = 1L;

   private String stringValue;
   private transient EnumeratedType enumeratedType;

   public EvolvableEnumTypeWrapper() {
   }

   public EvolvableEnumTypeWrapper(EnumeratedType enumeratedType) {
      this.enumeratedType = enumeratedType;
      this.stringValue = enumeratedType.getStringValue();
   }

   public EnumeratedType getEnumeratedType() {
      if (enumeratedType == null)
         enumeratedType = EnumeratedTypeUtil.toEnumeratedType(stringValue);
      return enumeratedType;
   }

   public String getLocalizedMessage(Locale locale) {
      return getEnumeratedType().getLocalizedMessage(locale);
   }

   public String toString() {
      return getEnumeratedType().toString();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(EXTERNALIZATION_VERSION_UID);
      out.writeObject(stringValue);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      long version = in.readLong();
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new java.io.InvalidClassException(getClass().getName(), "externalizationVersionUID=" + version);
      stringValue = (String) in.readObject();
   }
}
