package wt.epm.navigator.query;

import wt.epm.navigator.NavigatorUtils;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.util.WTException;

public enum StandardJoinAttribute implements JoinAttribute
{
   OBJECT("thePersistInfo.theObjectIdentifier"),
   ROLE_A("roleAObjectRef.key"),
   ROLE_B("roleBObjectRef.key"),
   MASTER_REF("masterReference.key"),
   PREDECESSOR("iterationInfo.predecessor.key");

   private final String key;

   StandardJoinAttribute(String key)
   {
      this.key = key;
   }

   @Override
   public String getPOMAttribute(FromClass fromClass)
   {
      return key + ".id";
   }

   @Override
   public String getPOMClassNameAttribute(FromClass fromClass)
   {
      return key + ".classname";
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
         return OBJECT;
      }
      if (other.isIterated() && NavigatorUtils.isMasterOf(target, otherClass)) {
         return MASTER_REF;
      }
      return null;
   }
}
