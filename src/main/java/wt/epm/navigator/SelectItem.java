package wt.epm.navigator;

import java.io.Serializable;

public class SelectItem implements Serializable
{
   private static final long serialVersionUID = 1L;

   public enum Kind
   {
      OBJECT, OBJECT_ID, VERSION_ID, ATTRIBUTE, ANNOTATION
   }

   public static final SelectItem SEED = object(ClassAlias.SEED);
   public static final SelectItem SEED_ID = objectID(ClassAlias.SEED);
   public static final SelectItem LINK = object(ClassAlias.LINK);
   public static final SelectItem LINK_ID = objectID(ClassAlias.LINK);
   public static final SelectItem OTHERSIDE = object(ClassAlias.OTHERSIDE);
   public static final SelectItem OTHERSIDE_ID = objectID(ClassAlias.OTHERSIDE);
   public static final SelectItem LINK_ANNOTATION = new SelectItem(ClassAlias.LINK, Kind.ANNOTATION, null);

   private final ClassAlias alias;
   private final Kind kind;
   private final String attribute;

   protected SelectItem(ClassAlias alias, Kind kind, String attribute)
   {
      this.alias = alias;
      this.kind = kind;
      this.attribute = attribute;
   }

   public static SelectItem object(ClassAlias alias)
   {
      return new SelectItem(alias, Kind.OBJECT, null);
   }

   public static SelectItem objectID(ClassAlias alias)
   {
      return new SelectItem(alias, Kind.OBJECT_ID, null);
   }

   /**
    * @param reference the reference attribute of the class that holds the id, e.g. masterReference
    */
   public static SelectItem objectID(ClassAlias alias, String reference)
   {
      return new SelectItem(alias, Kind.OBJECT_ID, reference);
   }

   public static SelectItem attribute(ClassAlias alias, String attribute)
   {
      return new SelectItem(alias, Kind.ATTRIBUTE, attribute);
   }

   public static SelectItem versionID(ClassAlias alias)
   {
      return new SelectItem(alias, Kind.VERSION_ID, null);
   }

   public ClassAlias getAlias()
   {
      return alias;
   }

   public Kind getKind()
   {
      return kind;
   }

   public String getAttribute()
   {
      return attribute;
   }

   /**
    * @return the attribute the query selects for the item: a plain attribute, or else the object
    *         itself, from which its id, version id or reference is taken.
    */
   public AttributeAlias getAttributeAlias()
   {
      return kind == Kind.ATTRIBUTE ? new AttributeAlias(alias, attribute) : new AttributeAlias(alias);
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof SelectItem)) {
         return false;
      }
      SelectItem other = (SelectItem) o;
      return alias.equals(other.alias) && kind == other.kind
            && (attribute == null ? other.attribute == null : attribute.equals(other.attribute));
   }

   @Override
   public int hashCode()
   {
      return (alias.hashCode() * 31 + kind.hashCode()) * 31 + (attribute == null ? 0 : attribute.hashCode());
   }

   @Override
   public String toString()
   {
      switch (kind) {
      case OBJECT_ID:
         return alias + (attribute == null ? ".id" : "." + attribute + ".id");
      case ATTRIBUTE:
         return alias + "." + attribute;
      case VERSION_ID:
         return alias + ".versionId";
      case ANNOTATION:
         return alias + ".annotation";
      default:
         return alias.toString();
      }
   }
}
