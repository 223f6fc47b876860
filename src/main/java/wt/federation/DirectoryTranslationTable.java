package wt.federation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.fc.Item;

/**
 * The class and attribute mappings of a FederatedDirectoryService: classFilterTable maps a Java
 * class to the search filter of its directory entries; translationTable maps a Java class to its
 * table of field names and directory attribute names, and a directory object class name to its
 * Java class.
 */
@GenAsPersistable(
   superClass = Item.class,
   properties = {@GeneratedProperty(name = "translationTable", type = Hashtable.class,
         columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
         @GeneratedProperty(name = "classFilterTable", type = Hashtable.class,
         columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
         @GeneratedProperty(name = "tableName", type = String.class)}, versions = {
         6708698286329306437L})
public class DirectoryTranslationTable extends _DirectoryTranslationTable {

   static final long serialVersionUID = 1;

   public String getClassFilter(Class javaClass) {
      return (String) classFilterTable.get(javaClass);
   }

   public Enumeration getDefinedJavaClasses() {
      return classFilterTable.keys();
   }

   public Hashtable getClassTable(Class javaClass) {
      return (Hashtable) translationTable.get(javaClass);
   }

   // Directory object class names are matched without regard to case.
   public Class getJavaClass(String directoryClass) {
      Object javaClass = translationTable.get(directoryClass);
      for (Enumeration keys = translationTable.keys(); javaClass == null && keys.hasMoreElements();) {
         Object key = keys.nextElement();
         if (key instanceof String && ((String) key).equalsIgnoreCase(directoryClass)) {
            javaClass = translationTable.get(key);
         }
      }
      return (Class) javaClass;
   }

   boolean readVersion6708698286329306437L(ObjectInput input, long readVersion, boolean readSuper)
      throws java.io.IOException, java.lang.ClassNotFoundException {
      if (!readSuper) {
         super_readExternal_DirectoryTranslationTable(input);
      }
      classFilterTable = (java.util.Hashtable) input.readObject();
      tableName = (String) input.readObject();
      translationTable = (java.util.Hashtable) input.readObject();
      return true;
   }

}
