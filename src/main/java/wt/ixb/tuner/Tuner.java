/*
 * Rewrites an IXB XML document according to mapping rules and produces a new tuned document.
 * Constructors gather the rules into a TunerCommandSource from one of three places: local and
 * general mappingRules elements, the setup settings files, or a rule file holding either XML rules
 * or an XSL stylesheet. tuneXMLFile walks the tree recursively: a container element gets its tag
 * from the first command that answers. A text or CDATA element can be renamed, given a new value
 * or dropped, or can drop its parent through the EL_IGNORE_MASTER sentinel. With an XSL rule file,
 * the stylesheet output for each document either becomes that document's rules or supplies values
 * merged into it, and a DTD named by a CHANGE_TAG rule is cached per root tag and stored as the
 * newDtd value.
 */
package wt.ixb.tuner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.xml.xslt.Stylesheet;
import wt.util.xml.xslt.XMLSourceFactory;

public class Tuner
{
	/* used to name temporary files in debug mode */
	public static int tunedFileNumber =1000;
	/**
	 * Results a command may return: S_IGNORE drops the text element and S_IGNORE_MASTER drops its
	 * parent; applyMappingRules matches them by reference against these fields.
	 */
	public static String S_IGNORE_MASTER = "S_IGNORE_MASTER";
	public static String S_IGNORE        = "S_IGNORE";
	private static String WT_HOME = null;

	public static final String XML_ROOT_SETTINGS = "systemSettings";

	public static final String XML_TAG_NEW_INFO = "newInfo";

	private TunerCommandSource command;

	/**
	 * Sentinel returned for a text element whose parent must be dropped; only its identity
	 * matters, so it is created in a throwaway document.
	 */
	private static IxbElement EL_IGNORE_MASTER;

	/**
	 * The mappingRules element of the tunerType settings file, used as the general rules behind
	 * any local ones.
	 */
	private IxbElement generalMappingRules; 

	/**
	 * Stylesheet named by xsl.filename, compiled on the first call of tuneXMLFileWithXSL and
	 * reused for every later document, even if the property changes.
	 */
	private Stylesheet m_obj = null;

	/**
	 * When true, tuneXMLFile hands each document to applyXSLRuleToXML, which reads m_template and
	 * ruleFileName_local, instead of the rule-driven walk.
	 */
	private boolean ruleFileIsXsl = false;
	private String ruleFileName_local = null; 

	/**
	 * tuneXMLFile returns its input untouched when this is false.
	 */
	private boolean mustTune = true;

	/**
	 * On failure the error is printed and class loading goes on, leaving EL_IGNORE_MASTER and
	 * WT_HOME null.
	 */
	static
	{
		try 
		{
			IxbDocument docTmp = IxbHelper.newIxbDocument();
			EL_IGNORE_MASTER = docTmp.createElement("EL_IGNORE_MASTER");
			Properties props = WTProperties.getLocalProperties();
			WT_HOME =  props.getProperty("wt.home");
		}
		catch (Throwable e) 
		{ 
			System.err.println("Error initializing "+Tuner.class.getName());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Uses the mappingRules child of each argument, local first and general second; either
	 * argument may be null.
	 */
	public Tuner(IxbElement mappingRulesElement, IxbElement generalSettings)
		throws WTException
	{
		IxbElement localMappings = (mappingRulesElement == null) ? null : mappingRulesElement.getElement("mappingRules");

		IxbElement globalMappings = (generalSettings == null) ? 
				null : generalSettings.getElement("mappingRules");

		command = new TunerCommandSource(localMappings, globalMappings);

		mustTune = true;
	}

	public Tuner(String tunerType, IxbElement mappingRulesElement)
		throws WTException
	{
		if ( generalMappingRules == null )
		{
			try
			{
				// The settings file is found through the property tunerType+"Settings.path" and
				// the name tunerType+"_settings" with extension xml; for tunerType "import" that
				// is importSettings.path and import_settings. A missing file becomes a
				// WTException.
				InputStream generalStream = IxbHndHelper.getSetupFileInputStream(tunerType+"Settings.path", tunerType+"_settings", "xml");

				IxbElement generalSettings = IxbHelper.newIxbDocument(generalStream, false);

				generalMappingRules = ( generalSettings == null ) ? null : generalSettings.getElement("mappingRules");
			}
			catch (FileNotFoundException e)
			{
				throw new WTException(e);
			}
		}

		IxbElement localMappings = ( mappingRulesElement == null ) ? 
			null : 
			mappingRulesElement.getElement("mappingRules");

		command = new TunerCommandSource(localMappings, generalMappingRules);

		mustTune = true;
	}

    /**
     * If ruleFileName is given, it is used as the rule file (XSL or XML mapping rules);
     * otherwise the mapping rules of the setup settings are used.
     **/
	public Tuner(String tunerType, String ruleFileName)
		throws WTException
	{
		if ( generalMappingRules == null )
		{
			try
			{
				InputStream generalStream = IxbHndHelper.getSetupFileInputStream(tunerType+"Settings.path", tunerType+"_settings", "xml");

				IxbElement generalSettings = IxbHelper.newIxbDocument(generalStream, false);

				generalMappingRules = ( generalSettings == null ) ? null : generalSettings.getElement("mappingRules");
			}
			catch (FileNotFoundException e)
			{
				throw new WTException(e);
			}
		}

		try
		{

		if (ruleFileName != null)
		{
			mustTune = true;
			// TEST the rule file if it is xsl or xml
			String linea = null;
			// The kind of rule file is judged from its second line, so the file needs at least two
			// lines: a null second line makes indexOf throw, and the outer catch wraps that in a
			// WTException.
			BufferedReader testFile = new BufferedReader(new InputStreamReader(new FileInputStream(ruleFileName)));
			// xml rule file should have this info in line 1
			linea = testFile.readLine();
			// xml rule file should have at least line 2
			linea = testFile.readLine();    
			testFile.close();

			int tmp = linea.indexOf("xsl:stylesheet");
			// The match must not start at index 0, so a line such as "<xsl:stylesheet ..." (index
			// 1) counts as XSL. No command source is built in this branch; applyXSLRuleToXML
			// builds one for each document from the stylesheet output.
			if (tmp > 0)
			{
				// xsl rule file
						ruleFileIsXsl = true;

						ruleFileName_local = ruleFileName;
						Source xsltSource = new StreamSource(ruleFileName_local); 
						xsltSource.setSystemId(ruleFileName_local);

						  TransformerFactory tFactory = TransformerFactory.newInstance();
						  // The stylesheet is compiled once into m_template; each tuning call
						  // makes a fresh Transformer from it.
						  m_template = tFactory.newTemplates(xsltSource);
			}
			else
			{
				ruleFileIsXsl = false;
				InputStream is = new FileInputStream(ruleFileName);
				try
				{
				IxbElement ruleElement = IxbHelper.newIxbDocument(is, false);

				/*
				 * Set properties
				 */
				String propStr = ruleElement.getValue("properties");
				// The optional properties value is parsed as properties text in ISO-8859-1 and
				// started as IXB local properties before IxbHndHelper and LogHelper are
				// initialized.
				if ( propStr != null )
				{
					Properties properties = new Properties();
					properties.load(IXBHelper.stringToInputStream(propStr,"ISO-8859-1"));
					IxbHndHelper.startIxbLocalProperties(properties);
				}

				IxbHndHelper.initialize();
				LogHelper.initialize();

				IxbElement mappingRules = ( ruleElement == null ) ? null : ruleElement.getElement("mappingRules");
				// The rule file's mappingRules act as local rules ahead of the general settings
				// rules.
				command = new TunerCommandSource(mappingRules, generalMappingRules);
				}
				finally
				{
				is.close();
				}
			}
			
		} 
		else
		{
			// Without a rule file only general rules are used: the settings file's rules for
			// export, and for any other tunerType the rules gathered from the settings directory.
			IxbElement mappingRules = null;
			IxbDocument ruleDocument = null;

			if ( tunerType.equals("export") )
			{
				mappingRules = generalMappingRules;
			}
			else // for IMPORT
			{
				// Validation of each settings file is off unless import.tuner.validate is set.
				boolean validate = IxbHndHelper.getIxbProperty("import.tuner.validate", false);
				ruleDocument = IxbHelper.newIxbDocument();
				ruleDocument.addRootElement( ruleDocument.createElement(XML_ROOT_SETTINGS) );
				ruleDocument.addElement("mappingRules");

				IxbElement mappingRuleElement = ruleDocument.getElement("mappingRules");

				/*
				 * Concatenating the mapping rules of all the '*.xml' files in the settings directory.
				 */
				String filesPath = IxbHndHelper.getSetupFileName( tunerType+"Settings.path", tunerType+"_settings");

				String[] filesInDir = IxbHndHelper.getListOfFilesInDir(filesPath);

				// Every file ending in xml in the settings directory adds its mappingRules
				// children, in the order of the directory listing; a file without mappingRules
				// adds nothing.
				for ( int i=0; i < filesInDir.length; i++ )
				{
					if ( IxbHndHelper.verifiesFileNameExtension(filesInDir[i], "xml") )
					{
						InputStream  inStream = new FileInputStream(filesPath+File.separator+filesInDir[i]);

						// a single document containing systemSettings/mappingRules
						IxbDocument   document;
						try
						{
							document = IxbHelper.newIxbDocument(inStream, validate);
						}
						finally
						{
							inStream.close();
						}
						IxbElement mappingRules2 = document.getElement("mappingRules");
		
						if ( mappingRules2 != null )
						{
							// append the imported mappingRules to mappingRulesElement
							Enumeration enm = mappingRules2.getElements();

							while ( enm.hasMoreElements() )
							{
								mappingRuleElement.addForeignElementByCopy((IxbElement)enm.nextElement());
							}
						}
					}
				}

				mappingRules = (ruleDocument == null) ? null : ruleDocument.getElement("mappingRules");
			}

			// Null local rules, so the assembled rules serve as the general set.
			command = new TunerCommandSource(null, mappingRules);
			mustTune = true;
		}
		}
		catch (Exception _ex)
        {
            // Any failure while reading rule files, including I/O and stylesheet compilation
            // errors, is printed and rethrown as a WTException.
            _ex.printStackTrace();

            throw new WTException(_ex);
        }
        finally
        {
			if ( ruleFileName != null )
			{
				File fileName = new File(ruleFileName);
			}
        }
    }

	/**
	 * Tunes one document and returns the result, or null when the root element is dropped. The
	 * rule-driven path first runs the optional xsl.filename stylesheet, then rebuilds the tree in
	 * a new document starting at path "/" with the root's own tag.
	 */
	public IxbDocument tuneXMLFile(IxbDocument document)
			throws WTException
	{
		if ( mustTune == false )
		{
			return document;
		}

		IxbDocument tunedDocument = null;
		
		if (ruleFileIsXsl == true)
		{
			tunedDocument = applyXSLRuleToXML(document);
		} 
		else
		{

		// If the XSL step fails it throws a WTException carrying the cause.
		document = tuneXMLFileWithXSL(document); // No-op if IXB property "xsl.filename" == null 

		tunedDocument = IxbHelper.newIxbDocument();

		// The root is passed as its own parent tag, so a root with no matching rule keeps its tag;
		// a null result means the root was dropped and the whole result becomes null.
		IxbElement tunedRootElement = tuneXMLFile(document, "/", document.getTag(), tunedDocument, document);	

		if ( tunedRootElement != null )
		{
			tunedDocument.addRootElement(tunedRootElement);
		}
		else 
		{
			tunedDocument = null;
		}
		}

		// store the new DTD recorded by the mapping rules into the tuned document
		if ( tunedDocument != null )
		{
			// Keyed by the root tag of the tuned document, the same key getNewTagFromMappingRule
			// and applyMappingRules record under; the first DTD seen for a root tag stays for the
			// life of this Tuner.
			String dtdValue = (String)newDtdCache.get(document.getTag());

			if ( dtdValue != null )
			{
				tunedDocument.addValue("newDtd", dtdValue);
			}
		}

		if ( LogHelper.DEBUG )
		{
			// Write this document for debugging purposes
			String outDirName = IxbHndHelper.getIxbProperty("mappingRules.debug.dir");

			if ( outDirName != null )
			{
				try
				{
					File outFileName;
					File outputDir = new File(outDirName);

					if ( ! outputDir.isDirectory() ) 
					{
						outputDir.mkdirs();
					}
				
					// The counter is static, so the lock is taken on the class.
					synchronized(Tuner.class)
					{
						// Incremented before use, so the first file written is tuned_1001.xml.
						// Write errors are only logged, and the tuned document is still returned.
						tunedFileNumber++;
						outFileName = new File(outputDir, "tuned_"+tunedFileNumber+".xml");
					}
			
					OutputStream outStream = new FileOutputStream(outFileName);

					tunedDocument.store(outStream, IxbHelper.STANDARD_DTD);

					outStream.close();
				}
				catch (Exception e)
				{
					PP("TEST OUTPUT INTO C:\\tuned_001.xml - ERROR IN OUTPUT exception="+e);
				}
			}
		}

		return tunedDocument;
	}

	/**
	 * Builds the tuned copy of element inside treeToAppend and returns it, or null when it is
	 * dropped. parentPath is the slash path of the parent, and parentTag is the tag the caller
	 * passes, which is the element's own tag. For a root tag "a" with child "b", the child sees
	 * path "/a" and passes "/a/b" on to its own children.
	 */
	private IxbElement tuneXMLFile(IxbElement element, String parentPath, String parentTag, IxbDocument treeToAppend, IxbDocument rootDocument)
		throws WTException
	{
		IxbElement res = null;
		
		String tag = element.getTag();
		String path = ( parentPath.equals("/") ) ? '/'+tag : parentPath+'/'+tag;

		// Text and CDATA elements go through applyMappingRules, which may rename them, give them a
		// new value or drop them; the cdata flag keeps a revalued CDATA element as CDATA.
		if ( element.isTextElement() )
		{
			String value = element.getValue();

			PP("tuneXMLFile Text element: value="+value+".");

			res = applyMappingRules(element, parentPath, parentTag, value, treeToAppend, rootDocument,false);
		}
		else if (element.isCDATASectionElement())
		{
			String value = element.getValue();
			res=applyMappingRules(element, parentPath, parentTag, value, treeToAppend, rootDocument,true);
		}
		else
		{
			// A container element can only be renamed; its children are tuned recursively and
			// comments are copied in place.
			IxbElement newElement = treeToAppend.createElement(getNewTagFromMappingRule(element, parentPath, parentTag, element.getTag(), treeToAppend, rootDocument));

			for ( Enumeration content = element.getElementsAndComments(); content.hasMoreElements(); )
			{
				Object obj = content.nextElement();
				
				// comments are copied as they are
				if(!(obj instanceof IxbElement))
				{
					newElement.addCommentByCopy(obj);
					continue;	
				}
				IxbElement el = (IxbElement)obj;

				IxbElement resEl = tuneXMLFile(el, path, el.getTag(), treeToAppend, rootDocument);
				if ( resEl != null )
				{
					// A child asking to drop its parent discards this element and ends the loop;
					// the caller then sees null and skips it, so the drop reaches only one level
					// up.
					if ( resEl == EL_IGNORE_MASTER )
					{
						// this element can be discarded
						newElement = null;

						break;
					}
					else
					{
						newElement.addElement(resEl);
					}
				}
			}		

			// add mixed content and cdata
            if ( newElement != null )
            {
                // Skipped for a dropped element, so nothing is added to null.
                newElement.addAdvancedDomAttributesOfForeignElement(element);
            }
			res = newElement;
		}
		
		if ( res != null )
		{
			// Attributes are copied unchanged onto whatever element the rules produced.
			copyAttributes(res, element);
		}

		return res;
	}

	/**
	 * Copies every attribute of fromElement onto element by name; a null enumeration means there
	 * is nothing to copy.
	 */
	private void copyAttributes(IxbElement element, IxbElement fromElement)
		throws WTException
	{
		Enumeration attribute = fromElement.getAttributes();
		if(attribute == null)
			return;
		while(attribute.hasMoreElements())
		{
			String attributeName = (String)attribute.nextElement();
			element.addAttribute(attributeName, fromElement.getAttribute(attributeName));
		}

	}

	/**
	 * Returns the tag for a container element. Commands are tried in order with the element's tag
	 * as the value, and the first non-null result decides. Only a CHANGE_TAG command renames,
	 * recording its DTD if this root tag has none yet; any other result, or none, keeps parentTag.
	 * An earlier match that is not CHANGE_TAG therefore hides a later CHANGE_TAG rule, and a
	 * container is never dropped here.
	 */
	private String getNewTagFromMappingRule(IxbElement element, String path, String parentTag, String elementTag, IxbDocument treeToAppend, IxbDocument rootDocument)
		throws WTException
	{
		String res = null;
		String tmpRes = null;
		String tmpComm = null;
		String newDtd = null;

		for (int i=0, s=command.count(); i < s; i++)
		{
			TunerCommand comm = command.getCommand(i);
			tmpRes = comm.apply(element, path, parentTag, elementTag, rootDocument);
			tmpComm = comm.m_command;
			newDtd  = comm.m_newDtd;

			if ( tmpRes != null )
			{
				break;
			}
		}

		if ( (tmpRes != null) && "CHANGE_TAG".equals(tmpComm) )
		{
			res = tmpRes;

			if ( (newDtd != null)
					&&
				 (newDtdCache.containsKey(rootDocument.getTag()) == false) )
			{
				newDtdCache.put(rootDocument.getTag(), newDtd);
			}
		}
		else
		{
			res = parentTag;
		}

		return res;
	}

	/**
		Applies the mapping rules to a text or CDATA element.

		@return the tuned element, null if the element is dropped,
		        or EL_IGNORE_MASTER if its parent element is dropped
	*/
	private IxbElement applyMappingRules(IxbElement element, String path, String parentTag, String elementValue, IxbDocument treeToAppend, IxbDocument rootDocument, boolean cdata)
		throws WTException
	{
		PP(" applyMappingRules path=<"+path+">, tag="+parentTag+", value=<"+elementValue+">");
	
		IxbElement res = null;
		String tmpRes = null;
		String tmpComm = null;
		String newDtd = null;

		// Same first-match search as getNewTagFromMappingRule, but each command is given the
		// element's text value.
		for (int i=0, s=command.count(); i < s; i++)
		{
			TunerCommand comm = command.getCommand(i);
			tmpRes = comm.apply(element, path, parentTag, elementValue, rootDocument);
			tmpComm = comm.m_command;

			newDtd = comm.m_newDtd;

			if ( tmpRes != null )
			{
				break;
			}
		}

		// For example, a CHANGE_TAG command returning "price" yields a new element tagged price
		// that holds the old value.
		if ( (tmpRes != null) && "CHANGE_TAG".equals(tmpComm) )
		{
			// create a new element with a new tag, but the old value
			res = treeToAppend.createElement(tmpRes, elementValue);
			
			if ( (newDtd != null)
					&&
				 (newDtdCache.containsKey(rootDocument.getTag()) == false) )
			{
				newDtdCache.put(rootDocument.getTag(), newDtd);
			}
		}
		else
		{
			// When no command returns anything, the text element is also dropped, since null falls
			// in the same case as S_IGNORE.
			if ( (tmpRes == null) || (tmpRes == S_IGNORE) )
			{
				PP("applyMappingRules res=null");
				res = null;
			}

			else if ( tmpRes == S_IGNORE_MASTER )
			{
				PP("applyMappingRules res=EL_IGNORE_MASTER");
				res = EL_IGNORE_MASTER;
			}
			else
			{
				PP("applyMappingRules res=<"+tmpRes+">");
				//create an element with tmpRes as value.
				if(cdata){
					// Any other result keeps the tag and replaces the value, so a result "10" for
					// <qty>5</qty> gives <qty>10</qty>.
					res=treeToAppend.createCDataSectionElement(parentTag, tmpRes);
			    }else{
			        res = treeToAppend.createElement(parentTag, tmpRes);
				}
			}
		}

		return res;
	}

	private Templates m_template = null;
	/**
	 * Runs the stylesheet named by the xsl.filename property over the whole document. Returns the
	 * input when the property is unset, the transformed document on success, and null after
	 * logging when anything fails.
	 */
	private IxbDocument tuneXMLFileWithXSL (IxbDocument document) throws WTException
	{
		String xslFileName = null;

		try
		{
			xslFileName = IxbHndHelper.getIxbProperty("xsl.filename");

			if ( xslFileName == null )
			{
				return document;
			}
			
			XMLSourceFactory factory = XMLSourceFactory.getFactory();
			
			if (m_obj == null)
			{
			    File stylesheetFile = new File(xslFileName);
			    if(!stylesheetFile.exists())
			    {
			    	// A name that does not exist as given is taken relative to WT_HOME, so
			    	// codebase/x.xsl becomes the wt.home directory followed by the separator and
			    	// codebase/x.xsl.
			    	stylesheetFile = new File(getAbsolutePathForRelative(xslFileName));
			    }

			    m_obj = factory.newStylesheet(factory.newURLSource(stylesheetFile));		
			}

			Document domDocument = (Document) factory.newXSLTransform(factory.newDOMSource(document.getDom()),m_obj, null).getNode();

			// Adjacent text nodes are merged before the DOM is wrapped back into an IxbDocument.
			domDocument.getDocumentElement().normalize();
			
			return IxbHelper.newIxbDocument(domDocument.getDocumentElement());
		}
		catch (Exception ex)
		{
			LogHelper.devExc(ex, "tuneXMLFileWithXSL: xslFileName="+xslFileName);
			return null;
		}
	}
	
	/**
	 * Joins WT_HOME and fileName with the platform separator; the result is not checked for
	 * existence.
	 */
	private String getAbsolutePathForRelative(String fileName) throws IOException
	{
	    return WT_HOME + File.separator + fileName;
	}

	/**
	 * Maps a root tag to the DTD recorded by the first CHANGE_TAG rule with a DTD that fired for
	 * it; shared by all calls on this Tuner.
	 */
	private Hashtable newDtdCache = new Hashtable();
	
	/**
	 * Transforms the document with the rule stylesheet and acts on the root of the output. A
	 * mappingRules root replaces this Tuner's command source with those rules plus the general
	 * ones, then tunes the document as usual, so each document gets its own rules. A newInfo root
	 * merges its children into the input document, which is changed in place and returned. Any
	 * other output leaves the input unchanged.
	 */
	private IxbDocument applyXSLRuleToXML(IxbDocument xmlDocument) throws WTException
	{
		Source xsltSource = new StreamSource(ruleFileName_local);
		try
		{		
			// cast back to DOM object for caller
			Document domDocument = xmlDocument.getDom();
			DOMResult mappingRuleResult = new DOMResult();

			// transform with JAXP processor
			Transformer transformer = m_template.newTransformer();

			transformer.transform(new DOMSource(domDocument), mappingRuleResult);

			Document rulesDoc = (Document) mappingRuleResult.getNode();
			Element mappingRulesDom = rulesDoc.getDocumentElement();

			if ( (mappingRulesDom != null)
				  &&
				 ( mappingRulesDom.getTagName().equals("mappingRules") ) )
			{
				IxbDomDocument doc = new IxbDomDocument();
				doc.initialize(mappingRulesDom);
				IxbDocument newDoc = null;

				IxbElement mappingRules = doc;

				// Replaces the command field for this call and every later one on this Tuner.
				command = new TunerCommandSource(mappingRules, generalMappingRules);

				newDoc = IxbHelper.newIxbDocument();
				IxbElement tunedRootElement = tuneXMLFile(xmlDocument, "/", xmlDocument.getTag(), newDoc, xmlDocument);	

				if ( tunedRootElement != null )
				{
					newDoc.addRootElement(tunedRootElement);
				}
				else 
				{
					newDoc = null;
				}

				return newDoc;
			}
			else if ( (mappingRulesDom != null)
					   &&
					  ( mappingRulesDom.getTagName().equals(XML_TAG_NEW_INFO) ) )
			{
				IxbDomDocument newInfo = new IxbDomDocument();
				newInfo.initialize(mappingRulesDom);
	
PP(newInfo.store(""));

				// Each top-level newInfo element is matched by tag against the children of the
				// document.
				for (Enumeration enm = newInfo.getElements(); 	enm.hasMoreElements(); )
				{
					IxbElement element = (IxbElement)enm.nextElement();
					String tag = element.getTag();
					setTheValue(xmlDocument, xmlDocument.getElement(tag), element, tag);
				}

				return xmlDocument;
			}
			else
			{
				return xmlDocument;
			}
		}
		catch (TransformerException e)
		{
			PP("applyXSLRuletoXML(): Exception during XSLT - "+e.getMessageAndLocation());

			// XSLT failures are logged with their location and rethrown wrapped in a WTException.
			throw new WTException(e);
		}
		catch (WTException e)
		{
			PP("applyXSLRuletoXML(): "+e.toString());
			
			throw e;
		}
	}

	/**
	 * A newInfo element that has a value causes the same-tagged child of father, if any, to be
	 * removed, and a copy of the newInfo element to be appended. One without a value is walked
	 * child by child with element as the new father, so the document must already hold an element
	 * at every non-leaf newInfo path.
	 */
	private void setTheValue(IxbElement father,	IxbElement element, IxbElement newInfoElement, String tag)
		throws WTException
	{
		if ( newInfoElement.getValue() != null )
		{
			if ( element != null )
			{
				father.removeChildElement(element);
			}

			father.addForeignElementByCopy(newInfoElement);
		}
		else
		{
			for (Enumeration enm = newInfoElement.getElements(); enm.hasMoreElements(); )
			{
				IxbElement elm = (IxbElement)enm.nextElement();
				String tag2 = elm.getTag();
				setTheValue(element, element.getElement(tag2), elm, tag2);
			}
		}
	}

	/**
	 * Writes a developer log line prefixed with "Tuner: ".
	 */
	private static void PP(String str)
	{
		LogHelper.devLog("Tuner: "+str);
	}
}
