package wt.epm.navigator.query;

import wt.epm.navigator.NavigatorUtils;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionToVersionLink;

public enum StandardJoinAttribute implements JoinAttribute
{
   OBJECT("thePersistInfo.theObjectIdentifier"),
   ROLE_A("roleAObjectRef.key"),
   ROLE_B("roleBObjectRef.key"),
   MASTER_REF("masterReference.key"),
   PREDECESSOR("iterationInfo.predecessor.key"),
   BRANCH("iterationInfo");

   private final String key;

   StandardJoinAttribute(String key)
   {
      this.key = key;
   }

   @Override
   public String getPOMAttribute(FromClass fromClass)
   {
      if (this == BRANCH) {
         return key + ".branchId";
      }
      return isVersionRole(fromClass) ? getVersionKey(fromClass) + ".branchId" : key + ".id";
   }

   /**
    * @return whether this role of the link class is held as a version reference (the branch of
    *         the iterations it stands for)
    */
   private boolean isVersionRole(FromClass fromClass)
   {
      Class<?> linkClass = fromClass.getObjectClass();
      return ((this == ROLE_A || this == ROLE_B) && VersionToVersionLink.class.isAssignableFrom(linkClass))
         || (this == ROLE_B && ObjectToVersionLink.class.isAssignableFrom(linkClass));
   }

   private String getVersionKey(FromClass fromClass)
   {
      return ObjectToVersionLink.class.isAssignableFrom(fromClass.getObjectClass()) ? "roleBVersionRef.key" : key;
   }

   @Override
   public String getPOMClassNameAttribute(FromClass fromClass)
   {
      return (isVersionRole(fromClass) ? getVersionKey(fromClass) : key) + ".classname";
   }

   /**
    * @return the attribute of {@code other} that refers to what this attribute of {@code from}
    *         refers to, or null when the two classes cannot be joined that way.
    */
   @SuppressWarnings("unchecked")
   public StandardJoinAttribute getMatchingAttribute(FromClass from, FromClass other) throws WTException
   {
      Class<? extends Persistable> otherClass = other.getObjectClass();
      Class<? extends Persistable> target;
      switch (this) {
      case ROLE_A:
      case ROLE_B:
         target = NavigatorUtils.getRoleClass((Class<? extends BinaryLink>) from.getObjectClass(), this == ROLE_A);
         break;
      case OBJECT:
         target = from.getObjectClass();
         break;
      default:
         return null;
      }
      if (other.isBinaryLink() && this == OBJECT) {
         if (NavigatorUtils.getRoleClass((Class<? extends BinaryLink>) otherClass, true).isAssignableFrom(target)) {
            return ROLE_A;
         }
         if (NavigatorUtils.getRoleClass((Class<? extends BinaryLink>) otherClass, false).isAssignableFrom(target)) {
            return ROLE_B;
         }
         return null;
      }
      if (target.isAssignableFrom(otherClass) || otherClass.isAssignableFrom(target)) {
         return isVersionRole(from) && Iterated.class.isAssignableFrom(otherClass) ? BRANCH : OBJECT;
      }
      if (other.isIterated() && NavigatorUtils.isMasterOf(target, otherClass)) {
         return MASTER_REF;
      }
      return null;
   }
}
