package wt.federation;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class ServiceIdentifier implements ObjectMappable, Serializable {

   static final long serialVersionUID = 1;

   private String className;
   private String serviceName;

   public static ServiceIdentifier newServiceIdentifier(String className, String serviceName) {
      ServiceIdentifier id = new ServiceIdentifier();
      id.className = className;
      id.serviceName = serviceName;
      return id;
   }

   public String getClassName() {
      return className;
   }

   public String getServiceName() {
      return serviceName;
   }

   public String getConceptualClassname() {
      return ServiceIdentifier.class.getName();
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.setString("className", className);
      output.setString("serviceName", serviceName);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      className = input.getString("className");
      serviceName = input.getString("serviceName");
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof ServiceIdentifier)) {
         return false;
      }
      ServiceIdentifier other = (ServiceIdentifier) obj;
      return java.util.Objects.equals(className, other.className) && java.util.Objects.equals(serviceName, other.serviceName);
   }

   public int hashCode() {
      return java.util.Objects.hash(className, serviceName);
   }

   public String toString() {
      return serviceName + " (" + className + ")";
   }
}
