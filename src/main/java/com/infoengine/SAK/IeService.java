package com.infoengine.SAK;

import java.util.Vector;

import com.infoengine.object.factory.Group;

public class IeService {

   private final Vector<Group> groups = new Vector<Group>();

   public IeService() {
   }

   public void addGroup(Group group) {
      groups.addElement(group);
   }

   public Group getGroup() {
      return groups.isEmpty() ? null : groups.lastElement();
   }
}
