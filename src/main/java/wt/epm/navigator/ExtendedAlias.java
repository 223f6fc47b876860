package wt.epm.navigator;

import wt.epm.navigator.query.FromClass;
import wt.epm.navigator.query.JoinAttribute;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

public class ExtendedAlias extends ClassAlias
{
   private static final long serialVersionUID = 1L;

   public enum Extension
   {
      MASTER("_MASTER", "M", "masterReference.key.id");

      private final String nameSuffix;
      private final String aliasSuffix;
      private final String referenceId;

      Extension(String nameSuffix, String aliasSuffix, String referenceId)
      {
         this.nameSuffix = nameSuffix;
         this.aliasSuffix = aliasSuffix;
         this.referenceId = referenceId;
      }
   }

   private final ClassAlias base;
   private final Extension extension;

   public ExtendedAlias(ClassAlias base, Extension extension)
   {
      super(base.getName() + extension.nameSuffix, base.getQueryAlias() + extension.aliasSuffix);
      this.base = base;
      this.extension = extension;
   }

   public ClassAlias getBase()
   {
      return base;
   }

   public Extension getExtension()
   {
      return extension;
   }

   @Override
   public ClassAlias resolveAlias(NavigatorQuery query) throws WTException
   {
      if (query.getFromClass(this) == null) {
         FromClass baseClass = query.getFromClass(base);
         if (baseClass == null) {
            throw new EPMNavigatorException("Cannot resolve " + this + ": " + base + " is not part of the query.");
         }
         FromClass extended = query.newFromClass(this, NavigatorUtils.getMasterClass(baseClass.getObjectClass()),
               baseClass.isOptional() ? FromClass.Type.OPTIONAL : FromClass.Type.REQUIRED);
         query.join(baseClass, JoinAttribute.MASTER_REF, extended, JoinAttribute.OBJECT);
      }
      return this;
   }

   @Override
   public AttributeAlias resolveAttribute(AttributeAlias alias, boolean needed) throws WTException
   {
      if (alias.isObjectID()) {
         return new AttributeAlias(base, extension.referenceId);
      }
      return alias;
   }
}
