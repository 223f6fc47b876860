package wt.epm.navigator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

public class AttributeAlias implements Attribute, Serializable
{
   private static final long serialVersionUID = 1L;

   public static final String OBJECT_ID = "thePersistInfo.theObjectIdentifier.id";

   private final ClassAlias classAlias;
   private final String attribute;

   public AttributeAlias(ClassAlias classAlias)
   {
      this(classAlias, null);
   }

   public AttributeAlias(ClassAlias classAlias, String attribute)
   {
      this.classAlias = classAlias;
      this.attribute = attribute;
   }

   public ClassAlias getClassAlias()
   {
      return classAlias;
   }

   public String getAttribute()
   {
      return attribute;
   }

   public boolean isObject()
   {
      return attribute == null;
   }

   public boolean isObjectID()
   {
      return OBJECT_ID.equals(attribute) || "thePersistInfo.theObjectIdentifier".equals(attribute);
   }

   /**
    * @return the attribute in the query text: the POM alias of the class that holds it and its
    *         name; the object itself stands for its id.
    */
   @Override
   public String build(NavigatorQuery query) throws WTException
   {
      if (isObject()) {
         return new AttributeAlias(classAlias, OBJECT_ID).build(query);
      }
      AttributeAlias pomAlias = classAlias.resolveAlias(query).resolveAttribute(this, false);
      return query.getPOMAlias(pomAlias.getClassAlias()) + "." + pomAlias.getAttribute();
   }

   @Override
   public String build(BuildContext context)
   {
      return context.getAlias(classAlias) + "." + (isObject() ? OBJECT_ID : attribute);
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      query.resolveAttribute(this);
   }

   @Override
   public Set<AttributeAlias> getAttributeAliases()
   {
      return Collections.singleton(this);
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof AttributeAlias)) {
         return false;
      }
      AttributeAlias other = (AttributeAlias) o;
      return classAlias.equals(other.classAlias)
            && (attribute == null ? other.attribute == null : attribute.equals(other.attribute));
   }

   @Override
   public int hashCode()
   {
      return classAlias.hashCode() * 31 + (attribute == null ? 0 : attribute.hashCode());
   }

   @Override
   public String toString()
   {
      return isObject() ? classAlias.toString() : classAlias + "." + attribute;
   }
}
