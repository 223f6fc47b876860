package wt.epm.navigator.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.ClassAlias;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * A class of a navigator query under its alias, with the joins that tie it to the other classes.
 * A required class is always part of the query; an optional one only when one of its attributes
 * is used, and then with the classes it is joined to; a temporary one lives until the next build.
 */
public class FromClass
{
   public enum Type
   {
      REQUIRED, OPTIONAL, TEMPORARY
   }

   /**
    * One side of a join: a class and the attribute it joins on.
    */
   public static class Side
   {
      private final FromClass fromClass;
      private final JoinAttribute attribute;

      Side(FromClass fromClass, JoinAttribute attribute)
      {
         this.fromClass = fromClass;
         this.attribute = attribute;
      }

      public FromClass getFromClass()
      {
         return fromClass;
      }

      public JoinAttribute getAttribute()
      {
         return attribute;
      }

      String build()
      {
         return fromClass.getPOMAlias() + "." + attribute.getPOMAttribute(fromClass);
      }
   }

   /**
    * A join of this class (this side) to the class it depends on (the other side).
    */
   public static class JoinCondition
   {
      private final Side thisSide;
      private final Side otherSide;
      private final boolean outer;

      JoinCondition(Side thisSide, Side otherSide, boolean outer)
      {
         this.thisSide = thisSide;
         this.otherSide = otherSide;
         this.outer = outer;
      }

      public Side getThisSide()
      {
         return thisSide;
      }

      public Side getOtherSide()
      {
         return otherSide;
      }

      public boolean isOuter()
      {
         return outer;
      }
   }

   private final ClassAlias alias;
   private final Class<? extends Persistable> objectClass;
   private final Type type;
   private List<JoinCondition> joins = new ArrayList<JoinCondition>();
   private boolean needed;
   private Set<Class<? extends Persistable>> restriction;
   private boolean restrictedByCache;
   private WTCollection cache;

   public FromClass(ClassAlias alias, Class<? extends Persistable> objectClass, Type type)
   {
      this.alias = alias;
      this.objectClass = objectClass;
      this.type = type;
   }

   public ClassAlias getAlias()
   {
      return alias;
   }

   public String getAliasName()
   {
      return alias.getName();
   }

   public String getPOMAlias()
   {
      return alias.getQueryAlias();
   }

   public Class<? extends Persistable> getObjectClass()
   {
      return objectClass;
   }

   public boolean isRequired()
   {
      return type == Type.REQUIRED;
   }

   public boolean isOptional()
   {
      return type == Type.OPTIONAL;
   }

   public boolean isTemporary()
   {
      return type == Type.TEMPORARY;
   }

   public boolean isBinaryLink()
   {
      return BinaryLink.class.isAssignableFrom(objectClass);
   }

   public boolean isIterated()
   {
      return Iterated.class.isAssignableFrom(objectClass);
   }

   /**
    * @return whether the class is required or joined to another class.
    */
   public boolean isAnchored()
   {
      return isRequired() || !joins.isEmpty();
   }

   public boolean isNeeded()
   {
      return needed;
   }

   /**
    * Marks the class as part of the query; a needed class needs the classes it is joined to.
    */
   public void markAsNeeded(boolean needed)
   {
      if (this.needed == needed) {
         return;
      }
      this.needed = needed;
      if (needed) {
         for (JoinCondition join : joins) {
            join.getOtherSide().getFromClass().markAsNeeded(true);
         }
      }
   }

   public JoinCondition getJoinCondition(int index)
   {
      return joins.get(index);
   }

   public void join(FromClass other, JoinAttribute thisOn, JoinAttribute otherOn, boolean outer)
   {
      joins.add(new JoinCondition(new Side(this, thisOn), new Side(other, otherOn), outer));
      if (needed) {
         other.markAsNeeded(true);
      }
   }

   public boolean isRestricted()
   {
      return restriction != null;
   }

   /**
    * Restricts the class to the given classes, the classes its rows can be of.
    * @param replace whether the restriction replaces one made before
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public void restrict(Set<? extends Class> classes, boolean replace)
   {
      if (restriction == null || replace || restrictedByCache) {
         restriction = new HashSet<Class<? extends Persistable>>((Set) classes);
      }
      else {
         restriction.retainAll(classes);
      }
      restrictedByCache = false;
   }

   /**
    * Keeps objects of the class that the query has at hand; the class is restricted to their
    * classes.
    */
   @SuppressWarnings("unchecked")
   public void createCache(WTCollection objects, boolean inflated) throws WTException
   {
      cache = objects;
      if (!isRestricted() && !objects.isEmpty()) {
         Set<Class<? extends Persistable>> classes = new HashSet<Class<? extends Persistable>>();
         for (Iterator i = objects.classIterator(); i.hasNext();) {
            classes.add((Class<? extends Persistable>) i.next());
         }
         restriction = classes;
         restrictedByCache = true;
      }
   }

   public WTCollection getCache()
   {
      return cache;
   }

   public void clearCache()
   {
      cache = null;
      if (restrictedByCache) {
         restriction = null;
         restrictedByCache = false;
      }
   }

   public void prepareToBuild()
   {
      needed = false;
      if (isRequired()) {
         markAsNeeded(true);
      }
   }

   /**
    * Adds the class under its alias to the FROM clause, followed by its outer joins to needed
    * classes.
    */
   public void addToFromClause(QueryBuilder builder)
   {
      Class<? extends Persistable> fromClass = objectClass;
      boolean descendants = true;
      if (restriction != null && restriction.size() == 1) {
         fromClass = restriction.iterator().next();
         descendants = false;
      }
      builder.addFromItem(fromClass.getName() + (descendants ? " " : " NO DESCENDANTS ") + getPOMAlias());
      for (JoinCondition join : joins) {
         if (join.isOuter() && join.getOtherSide().getFromClass().isNeeded()) {
            builder.addFromItem("LEFT OUTER JOIN " + join.getOtherSide().build() + " = " + join.getThisSide().build());
         }
      }
   }

   /**
    * Adds the inner joins of the class to needed classes to the WHERE clause.
    */
   public void build(NavigatorQuery query) throws WTException
   {
      for (JoinCondition join : joins) {
         if (!join.isOuter() && join.getOtherSide().getFromClass().isNeeded()) {
            query.getBuilder().addCondition(join.getThisSide().build() + " = " + join.getOtherSide().build());
         }
      }
   }

   /**
    * Copies the classes, with their joins pointing at the copies.
    * @return each class mapped to its copy
    */
   public static Map<FromClass, FromClass> duplicate(Collection<FromClass> classes)
   {
      Map<FromClass, FromClass> copies = new IdentityHashMap<FromClass, FromClass>();
      for (FromClass fromClass : classes) {
         FromClass copy = new FromClass(fromClass.alias, fromClass.objectClass, fromClass.type);
         copy.needed = fromClass.needed;
         copy.restriction = fromClass.restriction == null ? null
               : new HashSet<Class<? extends Persistable>>(fromClass.restriction);
         copy.restrictedByCache = fromClass.restrictedByCache;
         copy.cache = fromClass.cache;
         copies.put(fromClass, copy);
      }
      for (FromClass fromClass : classes) {
         FromClass copy = copies.get(fromClass);
         for (JoinCondition join : fromClass.joins) {
            FromClass other = copies.get(join.getOtherSide().getFromClass());
            if (other == null) {
               other = join.getOtherSide().getFromClass();
            }
            copy.joins.add(new JoinCondition(new Side(copy, join.getThisSide().getAttribute()),
                  new Side(other, join.getOtherSide().getAttribute()), join.isOuter()));
         }
      }
      return copies;
   }

   @Override
   public String toString()
   {
      return objectClass.getName() + " " + getPOMAlias();
   }
}
