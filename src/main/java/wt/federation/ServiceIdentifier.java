package wt.federation;

import java.io.Serializable;

public class ServiceIdentifier implements Serializable {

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
