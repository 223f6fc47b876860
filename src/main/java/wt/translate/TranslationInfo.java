package wt.translate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class TranslationInfo implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;

   public static final String CLASSNAME = TranslationInfo.class.getName();

   public static final String AUTHORING_LANGUAGE = "authoringLanguage";

   public static final long EXTERNALIZATION_VERSION_UID = 6405893021572262093L;

   String authoringLanguage;

   public TranslationInfo() {
   }

   public String getAuthoringLanguage() {
      return authoringLanguage;
   }

   public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException {
      this.authoringLanguage = authoringLanguage;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(CLASSNAME);
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(authoringLanguage);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      authoringLanguage = (String) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.setString(AUTHORING_LANGUAGE, authoringLanguage);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      authoringLanguage = input.getString(AUTHORING_LANGUAGE);
   }
}
