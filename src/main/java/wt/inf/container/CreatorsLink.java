package wt.inf.container;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CreatorsLink extends ObjectToObjectLink {
   static final long serialVersionUID = 1;
   static final String CLASSNAME = CreatorsLink.class.getName();
   public static final String CONTAINER_CLASS_NAME = "containerClassName";

   String containerClassName;

   public static CreatorsLink newCreatorsLink(Class containerClass, WTContainerRef orgRef) throws WTException {
      CreatorsLink link = new CreatorsLink();
      link.containerClassName = containerClass.getName();
      link.setRoleBObjectRef(orgRef);
      return link;
   }

   public Class getContainerClass() throws WTException {
      try {
         return Class.forName(containerClassName);
      } catch (ClassNotFoundException e) {
         throw new WTContainerException(e);
      }
   }

   public String getContainerClassName() {
      return containerClassName;
   }

   public WTPrincipalReference getCreatorsRef() throws WTException {
      ObjectReference ref = getRoleAObjectRef();
      return ref == null || ref.getKey() == null ? null : WTPrincipalReference.newWTPrincipalReference((ObjectIdentifier)ref.getKey());
   }

   public WTContainer getContainer() {
      return (WTContainer)getRoleBObject();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal(output);
      output.writeObject(containerClassName);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
      containerClassName = (String)input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setString(CONTAINER_CLASS_NAME, containerClassName);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      containerClassName = input.getString(CONTAINER_CLASS_NAME);
   }
}
