package com.infoengine.SAK;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

public class GroupWebject {

   private final String name;
   private final List<String[]> params = new ArrayList<String[]>();
   private IeService service;

   public GroupWebject(String name) {
      this.name = name;
   }

   public void addParam(String name, String value) {
      if (value != null)
         params.add(new String[] { name, value });
   }

   public void setService(IeService service) {
      this.service = service;
   }

   private Vector<String> values(String name) {
      Vector<String> values = new Vector<String>();
      for (String[] param : params)
         if (param[0].equalsIgnoreCase(name))
            values.addElement(param[1]);
      return values;
   }

   public void invoke() throws IEException {
      if (!"Sort-Group".equalsIgnoreCase(name))
         throw new IEException(null, "Unknown webject: " + name);
      Vector<String> groupIn = values("GROUP_IN");
      Group in = service == null || groupIn.isEmpty() ? null : service.getGroup(groupIn.firstElement());
      if (in == null)
         throw new IEException(null, name + ": no input group " + groupIn);
      final Vector<String> sortBy = values("SORTBY");
      final Vector<String> sorted = values("SORTED");
      final Vector<String> caseIgnore = values("CASE_IGNORE");
      List<Element> elements = new ArrayList<Element>();
      for (int i = 0; i < in.getElementCount(); i++)
         elements.add(in.getElementAt(i));
      elements.sort(new Comparator<Element>() {
         public int compare(Element a, Element b) {
            for (int i = 0; i < sortBy.size(); i++) {
               Object va = a.getValue(sortBy.elementAt(i));
               Object vb = b.getValue(sortBy.elementAt(i));
               String sa = va == null ? "" : va.toString();
               String sb = vb == null ? "" : vb.toString();
               boolean ignore = "TRUE".equalsIgnoreCase(setting(caseIgnore, i));
               int c = ignore ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
               if (c != 0)
                  return "DESC".equalsIgnoreCase(setting(sorted, i)) ? -c : c;
            }
            return 0;
         }
      });
      Vector<String> groupOut = values("GROUP_OUT");
      Group out = new Group(groupOut.isEmpty() ? in.getName() : groupOut.firstElement());
      out.setClassName(in.getClassName());
      for (Element element : elements)
         out.addElement(element);
      service.addGroup(out);
   }

   private static String setting(Vector<String> values, int index) {
      return values.isEmpty() ? null : values.elementAt(Math.min(index, values.size() - 1));
   }
}
