/*
 * Reads a DTD file into text, parses it with the wutka DTD parser and flattens each declared
 * element's content model into a map from element name to an ordered map of child element names
 * and their cardinalities. parse drives the flow: getStringReader loads the whole file, the parser
 * builds the DTD, and addDetailsToLinkedMap walks each element's content tree, with
 * processDTDPCData and processDTDName writing into the one result map passed down. Group structure
 * is lost: a name inside a sequence, choice or mixed group is recorded with only its own
 * cardinality, and the group's cardinality is dropped.
 */
package wt.ixndb.mould;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDCardinal;
import com.wutka.dtd.DTDChoice;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDMixed;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDPCData;
import com.wutka.dtd.DTDParser;
import com.wutka.dtd.DTDSequence;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class CrossVersionDTDParser {
   
  private static final int STREAM_BUFFER_SIZE = 8192; // 8 KB
  
  
  /**
   * The outer map gets one key per element whose content holds #PCDATA or named children. An
   * element with #PCDATA maps to an empty inner map. An element with named children maps to those
   * names. An element whose content is none of the handled item types gets no key at all, and
   * DTDMould then treats it as a leaf wherever it is named as a child.
   */
  public static LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> parse (String dtdURI)
  {
    // Create the DTD readers
    DTDParser dtdParser = new DTDParser(getStringReader(dtdURI));
    DTD dtd = null;
    try {
      // On an IOException an empty map is returned, as for an unreadable file.
      dtd = dtdParser.parse();
    } catch (IOException e) {
      e.printStackTrace();
      return new LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>>();
    }
    
    // Need a LinkedHashMap so we can be guaranteed that the map key order 
    // is the same as the order in which the elements are added.
    LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> map =new LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>>();
    
    Enumeration e = (dtd.elements).elements();
    
   while (e.hasMoreElements()) 
       {
          DTDElement e2 = (DTDElement)e.nextElement();
          String dtdElementName = e2.getName();
          
          // The content item is the root of a tree of groups and names, and it is walked
          // recursively below.
          DTDItem dti = e2.getContent();
          addDetailsToLinkedMap(dti, map, dtdElementName);
           }
   
  
    return map;
  }

/**
 * Group items (sequence, mixed, choice) hand their children to the loop at the end. #PCDATA and
 * element names are written under the owning element dtdElementName, which stays the same through
 * the whole recursion. Any other item type leaves items empty and adds nothing.
 */
private static void addDetailsToLinkedMap(DTDItem dtdItem, LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> map, String dtdElementName) {
    
    Vector items= new Vector();
    
    if (dtdItem instanceof DTDPCData)
      {
        processDTDPCData((DTDPCData) dtdItem, map, dtdElementName);
 
      } 
    else if (dtdItem instanceof DTDSequence )
      {
       items = ((DTDSequence) dtdItem).getItemsVec();
      }
    else if (dtdItem instanceof DTDName)
      {
         processDTDName((DTDName) dtdItem, map, dtdElementName);
 
      }
    else if (dtdItem instanceof DTDMixed)
      {
        items = ((DTDMixed)dtdItem).getItemsVec();
      } 
    
    else if (dtdItem instanceof DTDChoice)
      {
        items = ((DTDChoice) dtdItem).getItemsVec();
      } 
    
    for (Iterator i = items.iterator(); i.hasNext();)  
      {
        DTDItem nextDTDItem = (DTDItem) i.next();
        addDetailsToLinkedMap(nextDTDItem,map, dtdElementName);
      }
   
  }

  /**
   * Puts a fresh empty inner map, replacing any earlier one for this element. In mixed content
   * #PCDATA comes first, so names added after it are kept.
   */
  private static void processDTDPCData(DTDPCData dtdPCData, LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> map, String dtdElementName) {
    
    map.put(dtdElementName, new LinkedHashMap<String, DTDCardinal>());   
  }
  
  private static void processDTDName(DTDName dtdName,LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> map, String dtdElementName) {
    
    LinkedHashMap<String, DTDCardinal> innerMap = map.get(dtdElementName);
    
    if (innerMap == null) // no elements yet for the dtdElementName
    {
      innerMap = new LinkedHashMap<String, DTDCardinal>();
      map.put(dtdElementName, innerMap);
      
    }
    
    // A repeated child name keeps its first position but takes the cardinality of its last
    // occurrence, since LinkedHashMap.put does not reorder an existing key. For example, (a, b,
    // a+) gives a:ONEMANY, b:NONE in the order a, b.
    innerMap.put(dtdName.getValue(), dtdName.getCardinal());
    
  }

  
  /**
   * Reads the whole file with the platform default charset and ends every line with "\n". The text
   * reaches sb only after the loop ends, so a read error midway yields a reader over an empty
   * string rather than partial text.
   */
  private static  StringReader getStringReader(String file) {
   
    FileInputStream fisToProcess = null;
    BufferedReader brToProcess = null;
    StringWriter stringWriter = null;
    StringBuffer sb = new StringBuffer();
    
    File xmlFile = new File(file);
    
    try {
      fisToProcess = new FileInputStream(xmlFile);
      brToProcess = new BufferedReader(new InputStreamReader(fisToProcess), STREAM_BUFFER_SIZE);
     
      stringWriter = new StringWriter();
      String line = null;
      // Process all lines
     
      while ((line = brToProcess.readLine()) != null) {
        stringWriter.write(line + "\n");
      }
      
      sb.append(stringWriter.toString());
      
   

    } catch (IOException e) {
        e.printStackTrace();
    } finally 
       {
          // These calls run whether or not reading succeeded. close skips nulls and swallows its
          // own IOException, so one failing close does not stop the others.
          close(stringWriter);
          close(brToProcess);
          close(fisToProcess);
       }
    
    return  new StringReader(sb.toString());
}
  
  private static void close(Closeable c) {
    if (c != null) {
        try {
            c.close();
        } catch (IOException e) {
          
        }
    }
}

}
