package wt.doc;

import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.clients.beans.query.BeansQueryRB;
import wt.clients.beans.query.WTBusinessInfo;
import wt.content.ContentHelper;
import wt.enterprise.ErrorProcessor;
import wt.enterprise.FormActionDelegate;
import wt.enterprise.FormActionDelegateFactory;
import wt.enterprise.FormProcessor;
import wt.enterprise.ObjectPropertyValue;
import wt.enterprise.TemplateProcessor;
import wt.enterprise.URLProcessor;
import wt.fc.EnumeratedType;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleTemplate;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchTask;
import wt.team.TeamException;
import wt.team.TeamHelper;
import wt.team.TeamTemplateReference;
import wt.util.Encoder;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;

/**
 * Document configuration processor utility. Provides some methods to build lists for use with dropdown lists. Also  
 * provides methods for working with configuration specs.
 * Used in conjunction with the Template Processor to generate info from the Windchill database. 
 */

public class DocConfigSpecProcessor extends FormProcessor {
	private Properties formProperties = null;
	private Properties contextProperties = null;  
	private ConfigSpec configSpec = null; 
	private static boolean VERBOSE = false;

	private static final String RESOURCE = "wt.vc.config.configResource";

	static 
	{
		try
		{
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.enterprise.verbose", false);
		}
		catch (Throwable t)
		{
			Object args[] = { FormProcessor.class.getName() };
			
			System.err.println(
				WTMessage.getLocalizedMessage(RESOURCE, "0", args));
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}			
	}

    public static String ID_SEPARATOR = "&";    // character replaced by a space in link labels

/**
 * Constructor - takes as arguments the context properties and the HTTPRequest
 * @param contextProperties The contextProperties
 * @param request The HTTPRequest
 * @exception ClassNotFoundException If class not found
 * @exception WTException The Windchill API exception
 * @exception PropertyVetoException If property veto exception
 */
public DocConfigSpecProcessor (Properties contextProperties, HTTPRequest request) throws ClassNotFoundException, WTException, PropertyVetoException {

	// set up context properties
	if ( this.contextProperties == null )
		this.contextProperties = new Properties();

	// save input properties
	this.contextProperties = contextProperties;
}
/**
 * Generate an action URL from the Class and Method page properties. 
 * 
 * @param pageProperties The page properties
 * @param locale The locale
 * @param outStream The output stream
 * @exception WTException The Windchill API exception
 */

public void generateAction(Properties pageProperties, Locale locale, OutputStream outStream)
	throws WTException
{
	String 	class_name 	= pageProperties.getProperty("Class", "wt.doc.DocConfigSpecProcessor");
	String 	method 		= pageProperties.getProperty("Method");
	String	action 		= getActionParameter(pageProperties);

	// set up context properties
	if ( action != null && contextProperties != null ) {
		contextProperties.put("_action", action);
	}

	PrintWriter printOut = getPrintWriter (outStream, locale);
	
	// write the URL and force flush	
	URL the_url = GatewayURL.buildAuthenticatedURL(class_name, method, (Properties)null);
	printOut.print(the_url.toExternalForm());
	printOut.flush();
}
/**
 * Generate and display a form. Used for invoking processor with dynamic template names.
 * @param input_request The input HTTPRequest
 * @param input_response The input HTTPResponse
 * @exception WTException The Windchill API exception
 * @exception PropertyVetoException If property veto exception
 * @exception IOException Input/Output exception error
 * @exception InvocationTargetException If the target class is incorrect
 * @exception IllegalAccessException If the access is not allowed
 * @exception ClassNotFoundException If class not found
 */
public static void generateForm(HTTPRequest input_request, HTTPResponse input_response) throws WTException, PropertyVetoException, IOException, InvocationTargetException, IllegalAccessException, ClassNotFoundException
{
	try
	{		
		// get the client's requested language
		Vector locale_list = LanguagePreference.getAcceptLanguagePreferences(input_request.getProperty("cgi.http_accept_language"));

		// now, get the querystring properties
		Properties query_properties = input_request.splitQueryString();
		
		// merge any form data into the query string properties
		if ( input_request.getFormData() != null )
			query_properties = combineParameters(input_request.getFormData(), query_properties, true);

		Object object_to_edit = null;
		Object action_delegate = null;
		String return_action = "document_structure";  // default the return action to the document structure page
		String return_template = "DocumentStructure"; // default the return template to the document structure template
		Object config_spec_to_set = null;
		Object config_spec_template = null;

		// create form properties to be handed off to the form processor.
		Properties formProperties = new Properties();
		String class_name = query_properties.getProperty("class");
		if ( class_name == null ) {
			class_name = query_properties.getProperty("Class");
		}
		if ( class_name != null ) {
			formProperties.put("Class", class_name);	// pass along the class name if its present
		}

		String template_name = query_properties.getProperty("form");
		if ( template_name != null ) {
			formProperties.put("form", template_name); // pass along the form name if its present
		}

   		formProperties.put("return_action", query_properties.getProperty("return_action", return_action));
   		formProperties.put("return_template", query_properties.getProperty("return_template", return_template));

		// if present, do the same for return_oid
		String return_oid = query_properties.getProperty("return_oid");
		if ( return_oid != null ) {
			formProperties.put("return_oid", return_oid);
		}
	
		String config_spec_string = query_properties.getProperty("config_spec");
		if ( config_spec_string != null )
			formProperties.put("config_spec", config_spec_string);

		// now set up path to the form template
		String full_template_name = "forms/" + template_name;
		if ( VERBOSE )
			System.out.println( "VERBOSE: generateForm template_name = " + full_template_name);

		// instantiate the form processor
		DocConfigSpecProcessor form_processor = new DocConfigSpecProcessor(formProperties, input_request);
		
		if( VERBOSE )
			System.out.println("VERBOSE: attempting to load template "+full_template_name);

		// create a new html template
		HTMLTemplate html_template = new HTMLTemplate(TemplateName.getWindchill(full_template_name));

		// initialize template resources
		html_template.init( locale_list );

		OutputStream out_stream = input_response.getOutputStream();

		html_template.process(out_stream, form_processor);

		// make sure all output has been written
		out_stream.flush();

	} catch ( Exception e ) {
		if ( VERBOSE )
			System.out.println("VERBOSE: generateForm caught exception " + e.getLocalizedMessage() );

		e.printStackTrace();

		// get the client's requested language
		Vector locale_list = LanguagePreference.getAcceptLanguagePreferences(input_request.getProperty("cgi.http_accept_language"));

		OutputStream out_stream = input_response.getOutputStream();
		ErrorProcessor error_processor = new ErrorProcessor(e);
		HTMLTemplate html_template = new HTMLTemplate(TemplateName.getWindchill("util/DefaultError"));

		html_template.init( locale_list );
		html_template.process(out_stream, error_processor);
		// make sure all output has been written
		out_stream.flush();			
				
		if ( VERBOSE )
			System.out.println("VERBOSE: generateForm done processing template");
	}
}
/**
 * Invoke method
 * @param input_request The input HTTPRequest
 * @param input_response The input HTTPResponse
 * @exception Exception If invocation exception error
 */
public static void invokeAction(HTTPRequest input_request, HTTPResponse input_response)
	throws Exception {

	FormActionDelegate action_delegate = null;

	try
	{
		// get the name/value pairs to be passed to the delegate for processing
		Properties action_properties = new Properties();
		Properties form_data = input_request.getFormData();
		Enumeration e = form_data.propertyNames();
		while (e.hasMoreElements()) {
			String prop_name = (String)e.nextElement();
			action_properties.put(prop_name, form_data.getProperty(prop_name));
			if ( VERBOSE )
				System.out.println("Form Data name: " + prop_name + "\tvalue: " + form_data.getProperty(prop_name));
		}

		// See if there is an action parameter in the forms data
		String action = getActionParameter(form_data);
		if ( action != null ) {
			// Normalize the action type
			action = action.toUpperCase();

			// Get the target object
			FormActionDelegateFactory factory = new FormActionDelegateFactory();
			String target_oid = action_properties.getProperty("oid");
			if ( target_oid != null ) {
				ReferenceFactory rfactory = new ReferenceFactory();
				Persistable target_object = (rfactory.getReference(target_oid)).getObject();

				if ( AccessOK(action, target_oid, input_request) )
				   action_delegate = factory.getFormActionDelegate(target_object, action);
			} else {
				// try getting the class name
				if ( action_properties.getProperty("class") == null && action_properties.getProperty("Class") == null ) {
					// need to throw an exception
					WTException wt = new WTException("ERROR - invalid request - no oid or classname passed on the query string");
					throw wt;
				}

				String class_name = action_properties.getProperty("class");
				if ( class_name == null ) {
					class_name = action_properties.getProperty("Class");
				}

				if ( VERBOSE )
					System.out.println("invokeAction() - getting delegate for class " + class_name + " and action " + action);

				action_delegate = factory.getFormActionDelegate(class_name, action);
			}
			
			// get the client's requested language
			Vector locale_list = LanguagePreference.getAcceptLanguagePreferences(input_request.getProperty("cgi.http_accept_language"));
			HTMLTemplate html_template = new HTMLTemplate(TemplateName.getWindchill("windchill"));
			html_template.init( locale_list );
			Locale locale = html_template.getLocale();
			html_template.closeInput(); // close the stream to TemplateReader 
			// Pass through action_properties
			Properties result_props = action_delegate.processAction(action_properties, null, locale);

			input_request.bizData = result_props;

			// See if there's a template processor
			String pname = result_props.getProperty("processor_class");

			if ( pname != null ) {
				if ( VERBOSE )
					System.out.println("Processor Class: " + pname);
				try {
					TemplateProcessor template_processor = (TemplateProcessor)(Class.forName(pname)).newInstance();
					template_processor.handleRequest(input_request, input_response);
				} catch (Exception ex) {
					if ( VERBOSE )
					{
						System.err.println("invokeAction() - exception caught creating template processor: ");
						ex.printStackTrace(System.err);
					}
						throw ex;
				}
			}
		}
	} catch ( Exception e ) {
		if ( VERBOSE )
			System.out.println("VERBOSE: processForm caught exception during invoke : " + e.getLocalizedMessage() );

		e.printStackTrace();

		// get the client's requested language
		Vector locale_list = LanguagePreference.getAcceptLanguagePreferences(input_request.getProperty("cgi.http_accept_language"));

		OutputStream out_stream = input_response.getOutputStream();
		ErrorProcessor error_processor = new ErrorProcessor(e);
		HTMLTemplate html_template = new HTMLTemplate(TemplateName.getWindchill("util/DefaultError"));

		html_template.init( locale_list );
		html_template.process(out_stream, error_processor);
		// make sure all output has been written
		out_stream.flush();			
	}
	return;
}

/**
 * Outputs hidden input fields
 * @param input_properties The input properties
 * @param locale The locale
 * @param stream The output stream
 */
public void outputFormFields(Properties input_properties, Locale locale, OutputStream stream) {

	// get a PrintWriter
	PrintWriter printer = getPrintWriter(stream,locale);

	String name = null;
	if ( contextProperties != null ) {
		Enumeration names = contextProperties.propertyNames();
		while ( names.hasMoreElements() ) {
			name = (String)names.nextElement();
			outputHiddenField(name, contextProperties.getProperty(name), printer);
		}
	}
}
/**
 * Output a Hidden input field 
 * @param name The name 
 * @param value The associated value
 * @param printer The Printer Writer to attach the string
 */
public static void outputHiddenField(String name, String value, PrintWriter printer) {
	printer.println("<INPUT TYPE=\"hidden\" NAME=\""+escapeAttribute(name)+"\" VALUE=\""+escapeAttribute(value)+"\">");
	printer.flush();
}

// escapes the characters that would end or break out of a quoted HTML attribute value
private static String escapeAttribute(String value) {
	if ( value == null )
		return value;
	return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
}

/**
 * Generate a &lt;FORM ACTION &gt; hyperlink to invoke a post operation with the context Properties and
 * WTObject instance. It takes a Properties in - which is optionally used to set properties of the form. For
 * this use it looks for a property named 'label'. The value of this property is displayed within an &lt;A&gt; anchor tag.
 * If there is an error building the URL html document then the value is displayed as static text.
 * @param input_properties The input properties
 * @param locale The locale
 * @param stream The output stream
 */
	public void createSetConfigSpecLink(Properties input_properties, Locale locale, OutputStream stream) {

		PrintWriter printer = getPrintWriter (stream, locale);

		// set up context properties => The defaults are for the SetConfigSpec processor
		Properties props = new Properties();
		String form = "SetWTDocumentStandardConfigSpec";	// default the form name
		String formField = "form";
		String oidfield = "java.lang.Object";			// default value passed on as Class
		String className = "wt.doc.DocConfigSpecProcessor";
		String methodName = "SetConfigSpec";		// this is an action name.
		String method = "generateForm";						// default the method to generateForm
		String style = "";									// optional STYLE setting for anchor tag
		String text = "";
		String uniqueName = "func" + String.valueOf(Calendar.getInstance().get(Calendar.SECOND)) + hashCode(); // string used to reference the javascript 
		String anchorText = null;

		// parse the input &lt;properties&gt;
		if ( input_properties!= null ) {
			if ( input_properties.get("form_field") != null ) {
				formField = (String)input_properties.get("form_field");
			}
			if ( input_properties.get("form") != null ) {
				form =(String)input_properties.get("form");
			}
			if ( input_properties.get("function_name") != null ) {
				uniqueName = (String)input_properties.get("function_name");;
			}
			if ( input_properties.get("class") != null ) {
				oidfield = (String)input_properties.get("class");
			}
			if ( input_properties.get("method_class") != null ) {
				className = (String)input_properties.get("method_class"); // this specifies the value of Class= for the actual call to GatewayURL.buildAuthenticatedURL
			}

			if ( input_properties.get("action") != null ) {
				methodName = (String)input_properties.get("action");
			}

			// get the name of the class method to be invoked
			if ( input_properties.get("method") != null )
				method = (String)input_properties.get("method");
			
 			// if the user wants to set the STYLE property
			if ( input_properties.get("style") !=null ) {
				style = (String) input_properties.get("style");
				input_properties.remove("style");
			}

			// if the user wants to display text already bold, etc.
			if ( input_properties.get("label") !=null ) {
				text = splitString( (String) input_properties.get("label")); // get the user-input text
				input_properties.remove("label");
			}
		}

		// set up the values for the contextProperties
		String return_action = "document_structure";
		String return_template = "DocumentStructure";
		String return_oid = null;

		// take the return values from contextProperties if present
		if( contextProperties != null ) {
			return_action = contextProperties.getProperty("return_action", return_action); 
			return_template = contextProperties.getProperty("return_template", return_template);
			return_oid = contextProperties.getProperty("return_oid");
		}
		props.put("return_action", return_action);
		props.put("return_template", return_template);
		if ( return_oid != null )
			props.put("return_oid", return_oid);

		props.put("form", form);
		props.put("Class", oidfield);
		props.put("_action", methodName);

		// append whatever properties were passed into the properties container
		contextProperties = combineParameters(props, contextProperties, true);

		// okay now make the URL and output the JavaScript
		String actionURL = null;
		try {
			actionURL = GatewayURL.buildAuthenticatedURL(className, method, (Properties)null).toExternalForm();

			printer.println("<SCRIPT LANGUAGE=JavaScript>");
			printer.println("function "+uniqueName+"() {");
			printer.println("   document.forms[0]."+formField+".value = \""+form+"\";");
			printer.println("   document.forms[0].action = \""+actionURL+"\";");
			printer.println("   document.forms[0].submit();");
			printer.println("}");
			printer.println("</SCRIPT>");
		} catch (WTException ex) {
			actionURL = null;
		}

		anchorText = text; // this is the default text in case actionURL == null

		if ( actionURL != null ) {
			// The string to display
			anchorText = "<A HREF=\"javascript:" + uniqueName + "()\"" + style + ">" + text + "</A>";
		}
		// now okay construct the final text
		printer.println(anchorText);
		printer.flush();
	}
	
	/** 
	* Method to set up for ConfigSpec usage.
	* @return The configuration spec for this instance of the object
	*/
	protected ConfigSpec getConfigSpec()	{
		if ( configSpec == null ) {
			if ( contextProperties != null && contextProperties.get("config_spec") != null ) {
				// decode the config spec passed in the context properties
				String encoded_config_spec = contextProperties.getProperty("config_spec");
				if ( encoded_config_spec != null ) {
					// okay, this is not guaranteed to be a WTDocumentConfigSpec
					try {				
						Serializable ser = Encoder.decode(encoded_config_spec);
						if ( ser instanceof ConfigSpec )
							configSpec = (ConfigSpec)ser;
					}catch(Exception ex) {
						if( VERBOSE )
						{
							System.err.println("DocConfigSpecProcessor.getConfigSpec() - exception caught while decoding config spec: ");
							ex.printStackTrace(System.err);
						}
					}
				}
			} else {
  			    try {
					// get the default config spec for this user.
					configSpec = WTDocumentHelper.service.findWTDocumentConfigSpec();		
  			    }catch(WTException wt) {
					if( VERBOSE )
					{
						System.err.println("DocConfigSpecProcessor.getConfigSpec() - exception caught while retrieving user's default config spec: ");
						wt.printStackTrace(System.err);
					}
  			    }
			}
		}
		return configSpec;
	}

	/**
		* This method outputs the object reference of the given attribute of the config spec.
		* If the attribute is not found, then an empty string is sent to the output.
		* @param inputProperties the payload of this action.
		* @param locale the locale of the current user.
		* @param out the stream object to write the output into
	*/
	public void outputObjectReference(Properties inputProperties, Locale locale, OutputStream out){
		String objRef = "";
		if( inputProperties != null){
			String attrName = inputProperties.getProperty( "attribute" );
			if( attrName != null ){
			   try{
				  Object obj;
				  obj = getAttributeValue(attrName);
				  if( obj != null && obj instanceof WTObject){
					 objRef = getReferenceString((WTObject) obj);
				  }	
			   }catch(Exception e){
				   objRef = "";					
					if( VERBOSE ){
						System.err.println("outputObjectReference() - exception caught: ");
						e.printStackTrace(System.err);
					}
			   }
			}
		}
		PrintWriter printer = getPrintWriter(out,locale);
		printer.print(objRef);
		printer.flush();
	}
/**
 * Configuration Item search utility
 * @param input_request The input HTTPRequest 
 * @param input_response The input HTTPResponse
 * @exception WTException The Windchill API exception
 * @exception IOException Input/output exception error
 * @exception PropertyVetoException If property veto exception
 * @exception ClassNotFoundException If class not found
 */
public static void configItemSearch(HTTPRequest input_request, HTTPResponse input_response) throws WTException, IOException, PropertyVetoException, ClassNotFoundException {

	// get the client's requested language
	Vector locale_list = LanguagePreference.getAcceptLanguagePreferences(input_request.getProperty("cgi.http_accept_language"));
	
	// Get the outputstream to write to.
	OutputStream out_stream = input_response.getOutputStream();

	// instantiate the processor
	FormProcessor form_processor;

	if ( input_request.bizData == null ) {
		// Use the default constructor
		form_processor = new FormProcessor();
	}
	else {
		// Use the constructor that takes a workable object
		form_processor = new FormProcessor((WTObject)input_request.bizData, input_request);
	}
		
	// get a string representing our template
	String template_name = "forms/ConfigItemSearch";

	if( VERBOSE )
		System.out.println("VERBOSE: attempting to load template "+template_name);

	// create a new html template
	HTMLTemplate html_template = new HTMLTemplate(TemplateName.getWindchill(template_name));

	// initialize template resources
	html_template.init( locale_list );

	html_template.process(out_stream, form_processor);

	// make sure all output has been written
	out_stream.flush();
}
/**
 * This method constructs a URLProcessor URL.
 * This allows the ability to submit the query search programatically.
 * The action defaults to "objectSearchCriteria" and the query to "0".
 * @param request_props The request properties
 * @param locale The locale
 * @param stream The output stream
 * @exception WTException The Windchill API exception
 */

public void buildSearchURL(Properties request_props, Locale locale, OutputStream stream)
	throws WTException {

	try {

		if ( request_props == null ) {
			request_props = new Properties();
		}
		Object action     = request_props.get("action");
		if ( action == null )
			request_props.put("action", "objectSearchCriteria");
		Object queryState = request_props.get("query");
		if ( queryState == null )
			request_props.put("query", "0");

		PrintWriter printOut = getPrintWriter (stream, locale);

		// write the URL and force flush
		URL the_url = GatewayURL.buildAuthenticatedURL(URLProcessor.class.getName(), "URLTemplateAction", request_props);
		printOut.print(the_url.toExternalForm());
		printOut.flush();
	} catch(WTException e) { 
		if ( VERBOSE ) {
			System.out.println("buildSearchURL: Exception caught: ");
			e.printStackTrace();
		}
		throw e;
	}
}

/**
 * this method will build a list of values and print it as a list of name/value pairs in 
 * a <SELECT> pulldown list.
 *
 * @param input_properties
 * @param locale
 * @param stream
 * @throws WTException 
 */
public void printDataList(Properties input_properties, Locale locale, OutputStream stream) throws WTException {

	Vector data_list = null;
	String list_type = null;
	String attribute_name = null;
	String attribute_value = null;
	
	// get the list data type
	if ( input_properties != null ) {
		list_type = input_properties.getProperty("type");
		if ( list_type != null && list_type.length() > 0 ) {
			if ( list_type.equals("views") ) {
				data_list = getViewList();
			} else if ( list_type.equals("teamTemplates") ) {
				data_list = getTeamTemplateList();
			} else if ( list_type.equals("cabinets") ) {
				data_list = getCabinetList();
			} else if ( list_type.equals("data_formats") ) {
				data_list = getDataFormatList();
			} else if ( list_type.equals("lifecycle_templates") ) {
				data_list = getLCTList();
			}
		}
		// Look for a method name
		else if ( input_properties.getProperty("method") != null ) {
			String method = input_properties.getProperty("method");
			if ( method != null && method.length() > 0 )
				data_list = getLegalValueList( method );
		// Look for an attribute name and class pair
		} else if ( input_properties.getProperty("attribute") != null && input_properties.getProperty("class") != null ) {
			String class_name = input_properties.getProperty("class");
			attribute_name = input_properties.getProperty("attribute");
			try {
				PropertyDescriptor desc = getPropertyDescriptor(Class.forName(class_name), attribute_name);
				data_list = getValueList( desc, locale );
			} catch (ClassNotFoundException e) {
				throw new WTException(e);
			}
		}
	}
	
	// now print out the data list as an HTML pulldown control
	if ( data_list != null ) {
		PrintWriter printer = getPrintWriter(stream, locale); // get a PrintWriter so we can write directly to the stream

		// get the name of the pulldown list control
		String name = attribute_name; // default to attribute_name
		if ( input_properties.getProperty("name") != null ) {
			name = input_properties.getProperty("name");
		}
		
		// if no name set it to the default 
		if ( name == null )
			name = "datalist";

		// check to see if we want to allow the user to select an empty list;
		boolean allow_empty = false;
		if ( input_properties.getProperty("allow_empty") != null ) {
			allow_empty = (Boolean.valueOf(input_properties.getProperty("allow_empty"))).booleanValue();
		}
		
		printer.println("<SELECT NAME=\"" + name + "\">");
		if ( allow_empty )
			printer.println("<OPTION VALUE=\"\">");


		// test to see if we should highlight a specific value in the list
		boolean selected = false;
		String matcher = null;
		if ( input_properties.getProperty("current_value") != null ) {
			matcher = input_properties.getProperty("current_value");
				selected = true; // flag this so we can show that it is selected
		}

		attribute_value = null;
		if ( input_properties.getProperty("initialize") != null ) {
			matcher = getAttributeValueString(input_properties.getProperty("initialize"), input_properties, locale);
			selected = true;
		}

		// if set to true in properties, get the OID for use in the VALUE parameter of the 
		// OPTION tag. else, use the displayed value.
 		boolean use_oid = true;
		if ( input_properties.getProperty("use_oid") != null ) {
			use_oid = (Boolean.valueOf(input_properties.getProperty("use_oid"))).booleanValue();
		}

		for( int i = 0; i < data_list.size(); i++ ) {
			String display_value = "";
			String oid = "";
			String display_field = "";
			String oid_field = "";

			// Get the display and OID fields: (only one in the case of a simple string in this case)
			if ( data_list.elementAt(i) instanceof ListEntry ) {
				display_value = ((ListEntry)data_list.elementAt(i)).getDisplay();
			} else {
				display_value = (String)data_list.elementAt(i);
			}

			if ( use_oid && ( data_list.elementAt(i) instanceof ListEntry ) ) {
				// if the list is of type ListEntry then use getOid. else default oid to display_value
				oid = ((ListEntry)data_list.elementAt(i)).getOid();
			} else {
				// set the oid equal to the display value so getOid will return meaningful value regardless of type of list 
				oid = display_value;
			}

			printer.print("<OPTION VALUE=\""+oid+"\"");
			// Mark the current value as selected
			if( matcher != null ) {
				if ( selected && matcher.equals(display_value) ) {
					printer.print(" SELECTED");
				}
			}
			printer.println(">"+display_value);
		}
		printer.println("</SELECT>");
		printer.flush();
	}
}

/*****
* This method is given two properties containers. 
* If the 'from' container is empty this method does nothing and returns 'to' container
* If the 'to' container is empty and the from is not then it will allocate 'to'
* and copy the properties in the from to the to.
* If both are not null then it will copy the first <from> container onto the end of the
* <to> container properties.
* @param from - Properties object that contains the properties to be copied into to.
* @param to - Properties object that is to receive the property copied in from. If this is null
*    then  it is allocated.
* return to - whatever is passed in or the newly property.
******/
protected static Properties combineParameters(Properties from, Properties to) {
	return combineParameters(from, to, false);
}

/*****
* This method is given two properties containers. 
* If the 'from' container is empty this method does nothing and returns 'to' container
* If the 'to' container is empty and the from is not then it will allocate 'to'
* and copy the properties in the from to the to.
* If both are not null then it will copy the first <from> container onto the end of the
* <to> container properties.
* @param from - Properties object that contains the properties to be copied into to.
* @param to - Properties object that is to receive the property copied in from. If this is null
*          then  it is allocated.
* @param remove_extras - Boolean - if true this means it will not copy 'action', 'Action' and 'oid' parameters
*          from the from otherwise it copies everything
* return to - whatever is passed in or a newly allocated property.
******/
protected static Properties combineParameters(Properties from, Properties to, boolean remove_extras) {
	if (from != null) {
		if ( to == null )
			to = new Properties();
		if ( VERBOSE )
			System.out.println("***** combineParameters() *****");

		Enumeration e = from.propertyNames();
		while (e.hasMoreElements()) {
			String prop_name = (String)e.nextElement();
			// only copy these properties if its true
			if ( !remove_extras || !( prop_name.equals("action") || prop_name.equals("Action") ||  prop_name.equals("oid") )) {
				to.put(prop_name, from.getProperty(prop_name));

				if ( VERBOSE )
					System.out.println(prop_name + " = "+ from.getProperty(prop_name));
			}
		}
	}
	return to;
}

/*****
* get the action parameter from the supplied properties. This looks for action, _action
* and Action in that order.
* @param properties - Properties object that contains the properties to parse
* @return action - the value found in the properties
*******/
protected static String getActionParameter(Properties properties) {
	String action = null;

	// see if there is an action parameter in the forms data
	if ( properties != null ) {
		action = properties.getProperty("action");
		if ( action == null ) {
			// try again looking for the type of action we are to initiate
			action = properties.getProperty("_action");

			if ( action == null ) {
				// see if there is an Action argument present
				action = properties.getProperty("Action");				
			}
		}
	}
	return action;
}

/**
 * Returns a Vector of ListEntry's containing the currently available team templates
 * @exception WTException The Windchill API exception
 */
public static Vector getTeamTemplateList() throws WTException {

	Vector ttList = null;
	try {
		ttList = TeamHelper.service.findCandidateTeamTemplates();
	} catch ( TeamException e ) {
		throw new WTException(e);
	}

	Vector teamTemplateList = new Vector();
	String stringVal = null;
	for ( int i=0; i < ttList.size(); i++ ) {
		TeamTemplateReference teamTReference = (TeamTemplateReference)ttList.elementAt(i);
		ReferenceFactory rf = new ReferenceFactory();
		stringVal = rf.getReferenceString(teamTReference);

		teamTemplateList.addElement(new ListEntry (stringVal, teamTReference.getIdentity()));
	}
	return teamTemplateList;
}


/**
 *
 * Returns a Vector of ListEntry's for the cabinets currently available, sorted by identity
 *
 * @exception WTException The Windchill API exception
 */

public static  Vector getCabinetList() throws WTException {
	Vector cabinetList = new Vector();

	Cabinet cabinet;
	try {
		QueryResult                          qr = PersistenceHelper.manager.find(new QuerySpec(Cabinet.class));
		SortedEnumeration sortedEnum = sortQueryResult( qr, new IdentityCollationKeyFactory());
		
		int i = 0;
		if ( sortedEnum != null ) {			
			while(sortedEnum.hasMoreElements()) {
				cabinet = (Cabinet)sortedEnum.nextElement();
				cabinetList.addElement(new ListEntry (getReferenceString(cabinet), cabinet.getName()));
				i++;
			}
		}
	} catch (QueryException e) {
		throw new WTException(e);
	}
	return cabinetList;	
}

/**
 * Returns a Vector of views currently in the system.
 * @exception WTException The Windchill API exception
 */
public static Vector getViewList() throws WTException {
	Vector viewList = new Vector();
	View[] viewArray = null;
	// get the list of views from the system.
	try {
		viewArray = ViewHelper.service.getAllViews();
	} catch (ViewException e) {
		throw new WTException(e);
	}

	// now populate the vector.
	for ( int i=0; i < viewArray.length; i++ ) {
		viewList.addElement(new ListEntry(getReferenceString(viewArray[i]), viewArray[i].getIdentity()) );
	}
	// return vector here instead of array
	return viewList;
}

/** 
 * Returns the list of data formats available.
 * @return The list of string elements representing the available Data formats
 * @exception WTException The Windchill API exception
 */
public static Vector getDataFormatList() throws WTException {
	return ContentHelper.service.getFormatNames();
}

/** 
* Returns the currently available life cycle templates.
* @return A Vector of ListEntry elements, one per life cycle template
*/
public static Vector getLCTList() throws WTException {
	QueryResult lifeCycleTemplates = null;
	try {
		lifeCycleTemplates = PersistenceHelper.manager.find(new QuerySpec(LifeCycleTemplate.class));
	} catch ( QueryException e ) {
		throw new WTException(e);
	}
	Vector lctList = new Vector();

	if ( lifeCycleTemplates != null ) {
		int i = 0;
		while ( lifeCycleTemplates.hasMoreElements() ) {
			LifeCycleTemplate tmp = (LifeCycleTemplate)lifeCycleTemplates.nextElement();
			lctList.addElement(new ListEntry (getReferenceString(tmp), tmp.getName()));
			i++;
		}
	}
	return lctList;
}

/** 
* Returns a list of values by invoking a static method given as class.method.
* @param method a method signature (class.method) that returns a Vector
* @return A vector 
* @exception WTException The Windchill API exception
*/
public static Vector getLegalValueList(String method) throws WTException {

	Vector legal_value_list = null;
	String class_name = null;
	String method_name = null;
	
	// split at the last '.' into class name and method name
	int index = method.lastIndexOf(46);
	class_name = method.substring(0, index);
	method_name = method.substring(index+1);
	if ( class_name != null && method_name != null ) {
		try {
			Class handler_class = Class.forName(class_name);
			Method the_method = handler_class.getMethod(method_name, (Class[])null);
			legal_value_list = (Vector)the_method.invoke(null, (Object[])null);
			
		} catch(InvocationTargetException e) {
			throw new WTException(e);
		} catch(IllegalAccessException e) {
			throw new WTException(e);
		} catch(NoSuchMethodException e) {
			throw new WTException(e);
		} catch(ClassNotFoundException e) {
			throw new WTException(e);
		}

	}

	return legal_value_list;

}

/**
 * getValueList - Returns a Vector with the legal values for
 * an attribute.
 * @return attrValueList - Vector of legal values
 */
public Vector getValueList(PropertyDescriptor pd, Locale locale) {
	Vector attrValueList = new Vector();
	Class rtn = pd.getPropertyType();
	
	if (rtn == WTBusinessInfo.BoolTYPE) {
		attrValueList.addElement( WTMessage.getLocalizedMessage("wt.clients.beans.query.BeansQueryRB", BeansQueryRB.TRUE_LABEL, null, locale) );
		attrValueList.addElement( WTMessage.getLocalizedMessage("wt.clients.beans.query.BeansQueryRB", "16", null, locale) );
	} else if ( SearchTask.isEnumType( rtn)) {
		EnumeratedType[] ev = WTBusinessInfo.getAttributeValueSet(pd);
  
		if (ev.length != 0) {
			for (int n=0; n < ev.length; n++) {
				attrValueList.addElement(new ListEntry(ev[n].toString(), ev[n].getDisplay(locale)) );
			}                  
		}
	}
	return attrValueList;
}

public void outputAttributeValue(Properties input_properties, Locale locale, OutputStream stream) throws WTException 
{
	String attribute_name = null;
	String attribute_value = "";  // initialize to empty string

		// get the attribute name
	if ( input_properties != null ) {
		attribute_name = input_properties.getProperty("attribute");
		if ( attribute_name != null )
			attribute_value = getAttributeValueString(attribute_name, input_properties, locale);
	}
	
	if ( attribute_value != null ) {
		PrintWriter printer = getPrintWriter(stream, locale);
		printer.print(attribute_value);
		printer.flush();
	}
}

/**
 * This method returns the attribute's value of the config spec in a string form.
 * If the value returned is exactly a '&nbsp;' then this method returns null. 
 *
 * @param attribute_name - attribute name
 * @param input_properties - Properties object that contains input properties
 * @param locale to use
 * @return attribute_value - the string value of the attribute
 */
public String getAttributeValueString(String attribute_name, Properties input_properties, Locale locale) {
	
	Object attribute_value = null;
	ConfigSpec base_cs = null;

	if (getConfigSpec() != null )
	{
		if( getConfigSpec() instanceof WTDocumentConfigSpec && ((WTDocumentConfigSpec)getConfigSpec()).getActive() != null ) {
			base_cs = ((WTDocumentConfigSpec)getConfigSpec()).getActive();
		} else {
			base_cs = getConfigSpec();
		}
	}
	if ( base_cs != null ) {
		try {
			attribute_value = getObjectPropertyValueString(attribute_name, input_properties, locale, base_cs);
		} catch (Exception te) {
			if ( VERBOSE ) {
				System.err.println("getAttributeValueString() - exception getting  attribute " + attribute_name);
				te.printStackTrace(System.err);
			}
		}
	}
	if ( VERBOSE )
		System.out.println("getAttributeValueString() - value of " + attribute_name + " is " + attribute_value);

	if ( attribute_value != null  && ((String)attribute_value).equals("&nbsp;") )
		attribute_value = null;
	return (String) attribute_value;
}

/**
 * This method returns the attribute's value of the config spec. 
 *
 * @param attribute_name - attribute name
 * @return attribute_value - the value of the attribute
 */
protected Object getAttributeValue(String attribute_name) throws InvocationTargetException, IllegalAccessException, WTException {
	Object attribute_value = null;
	Object object_to_edit = null;
	ConfigSpec base_cs = null;

	if (getConfigSpec() != null )
	{	
		if( getConfigSpec() instanceof WTDocumentConfigSpec && ((WTDocumentConfigSpec)getConfigSpec()).getActive() != null ) {
			base_cs = ((WTDocumentConfigSpec)getConfigSpec()).getActive();
		} else {
			base_cs = getConfigSpec();
		}
	}
	if ( base_cs != null ) {
		// now that we are all set up - to access the object -
		Method getter = ObjectPropertyValue.getGetterMethod(attribute_name, base_cs);
		if (getter != null ) {
			Object[] null_args = null;
			attribute_value = getter.invoke(base_cs, null_args);
		}
	}
	
	return attribute_value;
}

protected static PropertyDescriptor getPropertyDescriptor(Class targetClass, String currentSelection) throws WTException {
	PropertyDescriptor targetProperty = null;

	// We have an existing selection, see if we can match it
	if (targetClass != null)
	{
		targetProperty = WTIntrospector.getClassInfo(targetClass).getPropertyDescriptor( currentSelection);
	}
	return targetProperty;
}

public static class ListEntry {
	private String oid = null;
	private String display = null;

	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	public ListEntry(String oid, String display) { 
		this.setOid(oid);
		this.setDisplay(display);
	}
}

protected static String splitString(String input_value)
{
    if ( input_value != null )
    {	
	    input_value = input_value.replace(ID_SEPARATOR.toCharArray()[0], ' ');
    }
    return input_value;
}

}
