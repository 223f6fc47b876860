package wt.epm.navigator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.query.StringQueryBuilder;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.introspection.WTIntrospector;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionReference;

/**
 * What a navigator query returns for each row: objects, their ids, version ids or references,
 * and attributes, in the order they are selected.
 */
public class Selector
{
   /**
    * The objects already at hand: a row takes these in place of the ones the query returns.
    */
   public interface Cache
   {
      boolean contains(ObjectIdentifier key);

      Persistable getObject(ObjectIdentifier key);
   }

   private final List<SelectItem> items;
   private int markedSize = -1;
   private List<String> objectColumns = new ArrayList<String>();
   private Cache cache;

   public Selector()
   {
      items = new ArrayList<SelectItem>();
   }

   private Selector(Selector selector)
   {
      items = new ArrayList<SelectItem>(selector.items);
      markedSize = selector.markedSize;
      cache = selector.cache;
   }

   public Selector duplicate()
   {
      return new Selector(this);
   }

   public Selector select(SelectItem item)
   {
      items.add(item);
      return this;
   }

   public Selector selectObject(ClassAlias alias)
   {
      return select(SelectItem.object(alias));
   }

   public Selector selectObjectID(ClassAlias alias)
   {
      return select(SelectItem.objectID(alias));
   }

   /**
    * Selects the id of the object that a reference attribute of the class names, e.g. the master.
    */
   public Selector selectObjectID(ClassAlias alias, String reference)
   {
      return select(SelectItem.objectID(alias, reference));
   }

   public Selector selectVersionID(ClassAlias alias)
   {
      return select(SelectItem.versionID(alias));
   }

   public Selector selectAttributes(ClassAlias alias, String... attributes)
   {
      for (String attribute : attributes) {
         select(SelectItem.attribute(alias, attribute));
      }
      return this;
   }

   public void setCache(Cache cache)
   {
      this.cache = cache;
   }

   public boolean isSelected(SelectItem item)
   {
      return items.contains(item);
   }

   /**
    * @return whether the objects of the class are selected.
    */
   public boolean isSelected(ClassAlias alias)
   {
      return items.contains(SelectItem.object(alias));
   }

   /**
    * @return the column of the objects of the class, else of their ids; -1 when neither is
    *         selected.
    */
   public int getIndexOf(ClassAlias alias)
   {
      int index = items.indexOf(SelectItem.object(alias));
      return index >= 0 ? index : items.indexOf(SelectItem.objectID(alias));
   }

   /**
    * @return the column of the item; -1 when it is not selected.
    */
   public int getIndexOf(SelectItem item)
   {
      return items.indexOf(item);
   }

   /**
    * @return the column that keys the rows by the class: its ids, else its objects; -1 when
    *         neither is selected.
    */
   public int getKeyIndex(ClassAlias alias)
   {
      int index = items.indexOf(SelectItem.objectID(alias));
      return index >= 0 ? index : items.indexOf(SelectItem.object(alias));
   }

   /**
    * Makes sure the rows are keyed by the class.
    * @return the column of the key
    */
   public int registerKey(ClassAlias alias)
   {
      int index = getKeyIndex(alias);
      if (index < 0) {
         select(SelectItem.objectID(alias));
         index = items.size() - 1;
      }
      return index;
   }

   /**
    * Marks the items selected so far as those asked for; keys registered later are not handed out.
    */
   public void markSize()
   {
      markedSize = items.size();
   }

   /**
    * @return the number of items asked for, -1 when not marked
    */
   public int getMarkedSize()
   {
      return markedSize;
   }

   public List<SelectItem> getSelectedItems()
   {
      return Collections.unmodifiableList(items);
   }

   public void clear()
   {
      items.clear();
   }

   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      for (SelectItem item : items) {
         query.resolveAttribute(item.getAttributeAlias());
      }
   }

   /**
    * Selects each class once; the query returns the objects of the classes in the order they are
    * selected, then the attributes.
    */
   public void build(NavigatorQuery query) throws WTException
   {
      StringQueryBuilder builder = query.getBuilder();
      List<String> objects = new ArrayList<String>();
      for (SelectItem item : items) {
         AttributeAlias attribute = item.getAttributeAlias();
         if (attribute.isObject()) {
            String alias = query.getPOMAlias(query.analyzeClass(attribute));
            if (!objects.contains(alias)) {
               objects.add(alias);
               builder.addSelect(alias);
            }
         }
         else {
            builder.addSelect(attribute.build(query));
         }
      }
      objectColumns = objects;
   }

   /**
    * @return the row in the selected form: the ids, version ids and references are taken from
    *         the objects the query returns for them.
    */
   public Object[] processResult(NavigatorQuery query, Object[] cartage) throws WTException
   {
      Object[] row = new Object[items.size()];
      int attributes = objectColumns.size();
      for (int i = 0; i < row.length; i++) {
         SelectItem item = items.get(i);
         AttributeAlias attribute = item.getAttributeAlias();
         int column = attribute.isObject() ? objectColumns.indexOf(query.getPOMAlias(query.analyzeClass(attribute))) : attributes++;
         Object value = column < cartage.length ? cartage[column] : null;
         if (value == null) {
            row[i] = null;
            continue;
         }
         switch (item.getKind()) {
         case OBJECT_ID:
            row[i] = item.getAttribute() == null ? PersistenceHelper.getObjectIdentifier((Persistable) value)
                  : readReference((Persistable) value, item.getAttribute());
            break;
         case VERSION_ID:
            row[i] = VersionReference.newVersionReference((Iterated) value).getKey();
            break;
         case ANNOTATION:
            row[i] = annotationOf((Persistable) value);
            break;
         default:
            row[i] = value;
            if (cache != null && value instanceof Persistable) {
               ObjectIdentifier key = PersistenceHelper.getObjectIdentifier((Persistable) value);
               if (cache.contains(key)) {
                  row[i] = cache.getObject(key);
               }
            }
         }
      }
      return row;
   }

   private static Object annotationOf(Persistable annotatable) throws WTException
   {
      QuerySpec query = new QuerySpec(EPMStructureAnnotation.class);
      query.appendWhere(new SearchCondition(EPMStructureAnnotation.class, "annotatableReference.key.id", SearchCondition.EQUAL,
            PersistenceHelper.getObjectIdentifier(annotatable).getId()), new int[] { 0 });
      QueryResult annotations = PersistenceHelper.manager.find((StatementSpec) query);
      return annotations.hasMoreElements() ? annotations.nextElement() : null;
   }

   private static Object readReference(Persistable object, String reference) throws WTException
   {
      try {
         Method read = WTIntrospector.getClassInfo(object.getClass()).getReadPropertyDescriptor(reference).getReadMethod();
         WTReference value = (WTReference) read.invoke(object);
         return value == null ? null : value.getKey();
      }
      catch (ReflectiveOperationException e) {
         throw new WTException(e);
      }
   }

   @Override
   public String toString()
   {
      return items.toString();
   }
}
