package com.infoengine.connector;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * A group as the connector returns it: a record named by the group, holding one map per element from
 * each attribute name to the list of its values.
 */
public class Group extends ArrayList implements IndexedRecord {

   static final long serialVersionUID = 1;

   private String name;
   private String description;

   public Group(String name) {
      this.name = name;
   }

   public String getRecordName() {
      return name;
   }

   public void setRecordName(String name) {
      this.name = name;
   }

   public String getRecordShortDescription() {
      return description;
   }

   public void setRecordShortDescription(String description) {
      this.description = description;
   }
}
