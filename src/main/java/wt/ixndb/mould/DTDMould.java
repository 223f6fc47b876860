/*
 * Implements Mould on top of a DTD file: CrossVersionDTDParser flattens the file into a map from
 * element names to child cardinalities, and that map drives both copying and comparison. instance
 * builds a new document with the same root tag and copies into it only the child elements and
 * values the DTD declares, throwing WTException when a required child is missing or a
 * single-valued child repeats. compare loads the maps of this and another DTDMould and reports,
 * per element, the descendant paths present in one model but absent from the other. The parsed map
 * is kept in linkedMap, which instance re-parses on every call and compare parses only while it is
 * still null.
 */
package wt.ixndb.mould;

import com.wutka.dtd.DTDCardinal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixndb.mould.DiffCollector;
import wt.facade.ixndb.mould.Mould;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

public class DTDMould implements Mould
{
  private String path;
  /**
   * The parsed DTD model, from element name to an ordered map of child name and cardinality, or
   * null until instance or compare fills it.
   */
  private LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> linkedMap = null;
  
  public DTDMould(String path)
    {
      this.path = path;
    }
  
  /**
   * Each document is copied on its own. A root tag with no entry in the map adds a null to the
   * list, and the first WTException stops the whole batch.
   */
  @Override
  public List<IxbDocument> instances(List<IxbDocument> builders)  throws WTException 
   {
    List<IxbDocument> output = new ArrayList<IxbDocument>();
    
    for(IxbDocument doc : builders)
      {
        String rootElementName = doc.getRootElement().getTag();
        
        output.add(instance(rootElementName, doc));
      }
      
    return output;
  }

  @Override
  public IxbDocument instance(IxbDocument doc) throws WTException {

    String rootElementName = doc.getRootElement().getTag();
      return instance(rootElementName, doc);
  }

  /**
   * Returns null when the root tag has no entry in the parsed map. The DTD is parsed again on
   * every call and replaces linkedMap.
   */
  private IxbDocument instance(String rootElementName, IxbDocument doc) throws WTException
  {
    IxbDocument returnDoc = null;
    
    linkedMap = CrossVersionDTDParser.parse(this.path);
    
    LinkedHashMap<String, DTDCardinal> content = linkedMap.get(rootElementName);
    
    if (content != null)
      {
        // It shouldn't matter what we use as the input, so long as it is an IxbElement
        returnDoc = IxbHelper.newIxbDocument();
        IxbElement rootElement = returnDoc.createElement(rootElementName);
        
        returnDoc.addRootElement(rootElement);
        
        // returnDoc itself is the target element, so the root's declared children are added
        // directly under it.
        processEntry(rootElementName, returnDoc, doc, "");
      }
    
    return returnDoc;
  }
  
  
 
  /**
   * Copies the children declared for rootElementName from entry into docRoot in DTD order and
   * returns docRoot. It returns null when the name has no entry. A child with its own non-empty
   * entry is copied as an element by recursion. Any other child, such as a #PCDATA element or an
   * undeclared name, is copied as text values. Source children the DTD does not list are never
   * copied. A child declared without ? or * must be present, and only + or * allow more than one
   * occurrence.
   */
  private IxbElement processEntry(String rootElementName, IxbElement docRoot, IxbElement entry, String prefix) throws WTException
    {
      
      LinkedHashMap<String, DTDCardinal> content = linkedMap.get(rootElementName);
            
      if (content == null)
        {
          return null;
        }
      
      Iterator<Entry<String, DTDCardinal>> i = content.entrySet().iterator();
      
      Entry<String, DTDCardinal> entry2;
            
      while(i.hasNext())
        {
          entry2 = i.next();
          
          String key = entry2.getKey();
          
          String longKey = (prefix == "") ? key : prefix+"/"+key;
          
          Enumeration<String> values;
          
          if (linkedMap.containsKey(key) && !linkedMap.get(key).isEmpty()) // or not blank object 
            {
              Enumeration<IxbElement> elements = entry.getElements(longKey);
              
              if (elements == null || !elements.hasMoreElements())
                {
                  // no element
                  if (entry2.getValue().equals(DTDCardinal.OPTIONAL) || entry2.getValue().equals(DTDCardinal.ZEROMANY))
                    {
                      // skip 
                    } 
                  else
                    {
                      // Object must have a value
                      String error = "Value for element " + longKey + " not found";
                      
                      throw new WTException(error);
                    }
                }
              else
                {
                  int x=1;
                  
                  while(elements.hasMoreElements())
                  {
                    
                    IxbElement child = docRoot.addElement(key);
                    
                    // The recursion reads from the matched source element itself, so prefix is
                    // passed on unchanged.
                    IxbElement newChild = processEntry(key, child, elements.nextElement(), prefix);
                    
                    // If the new child has no elements or no valued descendants, throw the child node away
                    if (!newChild.getElements().hasMoreElements() || !hasChildElements(newChild))
                      {
                        docRoot.removeChildElement(child);
                      }
                                
                    // Example: with content {name: NONE, alias: ZEROMANY}, a second name is added
                    // and then this check throws at x = 2. Any number of alias occurrences pass.
                    // The throw comes after the extra child is already in docRoot.
                    if ((x > 1) && (!entry2.getValue().equals(DTDCardinal.ONEMANY)) && (!entry2.getValue().equals(DTDCardinal.ZEROMANY)))
                    {
                      String error = "Element "+longKey + " should not have multiple values";
                    
                      throw new WTException(error);
                    }
                    
                    x++;
                  }
                } 
            
            } 
          else
            {
            
              values = entry.getValues(longKey);
                         
              if (values != null && values.hasMoreElements()) 
               {
                  int x=1;
                  
                  while(values.hasMoreElements())
                     {
                      String value = (String) values.nextElement();
                     
                      // The value is stored under the short key on docRoot, whatever path longKey
                      // used to find it.
                      docRoot.addValue(key, value);
                      
                      if ((x > 1) && (!entry2.getValue().equals(DTDCardinal.ONEMANY)) && (!entry2.getValue().equals(DTDCardinal.ZEROMANY)))
                         {
                          String error = "Element "+longKey + " should not have multiple values";
                        
                          throw new WTException(error);
                         }
                      
                      x++;
                     }
               } 
              else 
                {
                  // With no values found, only OPTIONAL and ZEROMANY may be skipped. NONE and
                  // ONEMANY both require at least one value.
                  if (entry2.getValue().equals(DTDCardinal.OPTIONAL) || entry2.getValue().equals(DTDCardinal.ZEROMANY))
                    {
                      // skip 
                    } 
                  else
                    {
                      // This element must have a value
                      String error = "Value for element " + longKey + " not found";
                     
                      throw new WTException(error);
                    }
                }
            }
        }
      
      return docRoot;
    }
   
  /**
   * Returns true as soon as a direct child has a non-null value. A child without a value is
   * searched recursively, and found then holds the result for the child searched most recently.
   */
  private boolean hasChildElements(IxbElement docRoot) throws WTException
   {
     boolean found = false;
     Enumeration<IxbElement> childElements = docRoot.getElements();
    
     while(childElements.hasMoreElements())
      {
        IxbElement child = (IxbElement) childElements.nextElement();
        
        if (child.getValue() != null)
          {
            found = true;
            break;
          }
        else
          {
            found = hasChildElements(child);
          }
      }
     
     return found;
   }
 
/**
 * mould must be a DTDMould, since its path and linkedMap are read through a cast. Either side's
 * map is parsed here only if it is still null.
 */
@Override
public void compare(Mould mould, DiffCollector diff)
      {
       
        if (linkedMap == null ) this.linkedMap = CrossVersionDTDParser.parse(this.path);
        if (((DTDMould) mould).linkedMap == null) ((DTDMould) mould).linkedMap = CrossVersionDTDParser.parse(((DTDMould) mould).path);
        
        LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> linkedMap2 = ((DTDMould) mould).linkedMap;
         
          compareVersions(linkedMap, linkedMap2, diff);
           
      }

  /**
   * Only elements of linkedMap1 are visited. For each one, compareObject from map 1 to map 2 gives
   * paths reported as added, and the reverse direction gives paths reported as removed. Each list
   * is passed through a HashSet to drop duplicates and then sorted alphabetically. An empty list
   * is not reported, and compareObject gives nothing for a key missing from either map.
   */
  private static void compareVersions(LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> linkedMap1, LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> linkedMap2, DiffCollector diff)
    {
      
      for (Iterator i = linkedMap1.keySet().iterator(); i.hasNext();)
        {
          
          String key = (String) i.next();
          
          Set<String> list = new HashSet<String>();
          
          Vector<String> objects = compareObject(key, linkedMap1, linkedMap2, "");
          
          list.addAll(objects);
          
          objects.clear();
          objects.addAll(list);
          
          Collections.sort(objects);
          
          if (objects.size() != 0)
          {
            diff.addAddedElements(key, objects);
          }
          
          objects = compareObject(key, linkedMap2, linkedMap1, "");
          
          list.clear();
          
          list.addAll(objects);
          
          objects.clear();
          objects.addAll(list);
          
          Collections.sort(objects);
          
          if (objects.size() != 0)
          {
            diff.addRemovedElements(key, objects);
          }
          
          
        }
      
    }

  
/**
 * Collects slash-joined paths of children under key that linkedMap1 declares but the matching
 * content model in linkedMap2 lacks. Only children that are themselves keys in linkedMap1 are
 * checked. Example: map1 has part {name, info} and info {code, extra}, map2 has info {code}, and
 * all of these names are keys. Then compareObject("part") recurses into info with prefix "info",
 * finds extra missing there, and returns ["info/extra"].
 */
public static Vector<String> compareObject(String key, LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> linkedMap1, LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> linkedMap2, String prefix)
   {
     
     Vector<String> newElementsList = new Vector<String>();
     
     LinkedHashMap<String, DTDCardinal> attributes = linkedMap1.get(key);
     LinkedHashMap<String, DTDCardinal> attributes2 = linkedMap2.get(key);
     
     if ((attributes == null) || (attributes2 == null)) return newElementsList;
     
     Iterator<Entry<String, DTDCardinal>> i = attributes.entrySet().iterator();
   
     while(i.hasNext())
      {
        
        Entry<String, DTDCardinal> testObject = i.next();
        
        String testValue = testObject.getKey();
        
        String newPrefix = "";
    
        String longKey = (prefix == "") ? testValue : prefix+"/"+testValue;
        
        if (linkedMap1.containsKey(testValue))
        {
          
          Set<String> newList = new HashSet<String>();
          
          // Recursion follows element names, and stops at a name already on the current path, so
          // a content model that contains its own element, directly or through a cycle, terminates.
          if (!Arrays.asList(prefix.split("/")).contains(testValue))
            newList.addAll(compareObject(testValue, linkedMap1, linkedMap2, longKey));
          
          // Paths found deeper down are kept even when this child itself exists in both models.
          newElementsList.addAll(newList);
           
         
          // Check the second map, as its possible that a sub-element is nilable in one version and removed in the other
          if (attributes2.get(testValue) == null)
            {
              if (prefix == "" ) 
                {
                  newPrefix = testValue;
                } else
                {
                  newPrefix = longKey;
                }
              // The contains test stops the same path being added twice within one call. The
              // caller also removes duplicates.
              if (!newElementsList.contains(newPrefix))
                newElementsList.add(newPrefix);
            }
         
        }
      }
    return newElementsList;
   }


  
  }
