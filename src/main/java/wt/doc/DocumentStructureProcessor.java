package wt.doc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.enterpriseResource;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.util.Cache;
import wt.util.CollationKeyFactory;
import wt.util.Encoder;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.config.ConfigException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.StructHelper;

public class DocumentStructureProcessor extends wt.enterprise.BasicTemplateProcessor {

	//---------------------
	// instance variables
	//---------------------
	private WTDocument topLevelDocument = null;

	private WTDocumentMaster topLevelDocMaster = null;

	private boolean docIterationHasBeenChanged = false;

	private WTDocument oldDocForHasChanged = null;

	private WTDocument newDocForHasChanged = null;

	private Properties params = null;

	// config spec
	private ConfigSpec configSpec = null;

	// Variables for storing the our process data between http requests 
	private String pageId 		= null;

	private String contextAction = null;

	private Attribute[] attributes = null;

	//---------------------------
	// static instance variables
	//---------------------------
	private static boolean VERBOSE = false;

	private static String CODEBASE = null;

	private static String DEFAULT_ATTRIBUTE_LIST = null;

	private static Cache nodeCache = new Cache( 500 );
	/**
	 * Separator used to separate token parts within string 
	 * representation of a single document usage link 
	 **/
	public static final String ID_SEPARATOR     = "&";
	public static final String DISPLAY_SEPARATOR= "...";
	public static final String SINGLE_SEPARATOR = ".";
	public static final String LIST_SEPARATOR 	= ",";
	/** Attribute prefix for attributes that should come from the link object **/
	public static final String LINK_ATTRIBUTE 	= "l:";

	/**
	 * Used to indicate when user has requested a page for the first time.
	 * As opposed to clicking on the "+" or "-" icons
	 */
	public static final String DEFAULT_ACTION = "document_structure";
	
	public static final String DEFAULT_TEMPLATE = "DocumentStructure";

	//--------------------------
	// static instance constants
	//--------------------------

	public static final String LINE_BREAK = "<BR>";
	public static final String CODED_NAME = "Node";
	public static final String NULL_STRING 	= "null";
	public static final String NODE_COUNT 	= "node_count";
	public static final String PAGE_ID 		= "page_id";
	public static final String CONTEXT_ACTION = "context_action";


	protected static final String EXPAND_GIF = "wt/clients/images/expand.gif";
	protected static final String COLLAPSE_GIF = "wt/clients/images/collapse.gif";
	protected static String RESOURCE = "wt.doc.docResource";

	// Constants to indicate state of a node
	protected static final int EXPANDED		= 0;
	protected static final int COLLAPSED	= 1;
	protected static final int NO_CHILDREN	= 2;
	protected static final int ROOT			= 3;


	static {

		try {
			WTProperties wtprops = WTProperties.getLocalProperties();
			VERBOSE = wtprops.getProperty( "wt.enterprise.verbose", false );

			CODEBASE = wtprops.getProperty( "wt.server.codebase", "" );

			DEFAULT_ATTRIBUTE_LIST = wtprops.getProperty("wt.doc.productstructure.attributes");
		} catch( Throwable t ) {
			Object[] objs = { DocumentStructureProcessor.class.getName() };
			t.printStackTrace( System.err );
			throw new ExceptionInInitializerError( t );
		}
	}

	/**
	 * Handles the http request received by this processor.
	 **/
	public void handleRequest( HTTPRequest req, HTTPResponse res ) 
		throws WTException {

		this.params = getParameters( req );

		req.bizData = params;

		// get OID info from property
		String oid = (String)params.getProperty( "oid" );
		if( oid == null ) {
			throw new WTException( "wt.enterprise.enterpriseResource", enterpriseResource.NULL_CONTEXT_OBJECT,
									null );
		}

		ReferenceFactory rf = new ReferenceFactory();

		// set the context to the public domain object
		setContextObj( rf.getReference( oid ).getObject() );

		try {
			Vector langs = LanguagePreference.getAcceptLanguagePreferences( req.getProperty( "cgi.http_accept_language" ) );

			if( !hasConfigSpec() ) {
				// properties for the config spec form
				Properties params = new Properties();

				String tkn = "form"; 
				params.put( tkn,"SetWTDocumentStandardConfigSpec" );

				tkn = "Class"; 
				params.put( tkn, "java.lang.Object" );

				tkn = "_action"; 
				params.put( tkn,"SetWTDocumentStandardConfigSpec" );

				// properties for return after ConfigSpec has been specified
				tkn = "return_action";
				params.put( tkn,DEFAULT_ACTION );

				tkn = "return_template"; 
				params.put( tkn,
									 TemplateName.getObjectProperties( DEFAULT_TEMPLATE ) );

				tkn = "return_oid";
				params.put( tkn,oid );

				try {
					BasicTemplateProcessor cp = 
						new DocConfigSpecProcessor( params, req );

					String templatename = TemplateName.getWindchill("forms/SetWTDocumentStandardConfigSpec");
					HTMLTemplate template = new HTMLTemplate( templatename );
					template.init( langs );

					OutputStream out = res.getOutputStream();
					template.process( out, cp );
					out.flush();
				}catch( Exception e ) {
					throw new WTException( e );
				}

			}else {
				if( params != null ) {
					this.contextAction = (String) params.get( "context_action" );

					if( VERBOSE ) {
						System.out.println( "displayDocumentStructure() - "+
								"context action is " +
								contextAction );
					}

				}

				WTDocumentMaster docMaster = null;
				WTDocument doc = null;

				this.docIterationHasBeenChanged = false;

				// WTObject can either be WTDocumentMaster or WTDocument
				if( getContextObj() instanceof WTDocument ) {

					doc = (WTDocument) getContextObj();

					docMaster = (WTDocumentMaster) doc.getMaster();
				}else if( getContextObj() instanceof WTDocumentMaster ) {
					docMaster = (WTDocumentMaster) getContextObj();
				}

				// get the latest iteration of the document
				if( docMaster != null ) {
					ObjectVector v = new ObjectVector();

					v.addElement( docMaster );

					QueryResult qr = ConfigHelper.service.
						filteredIterationsOf( 
								new QueryResult( v ) , getConfigSpec() );

					// set the context object - either WTDocument or WTDocumentMaster
					if( qr.size() == 1 ) {

						WTDocument tmldoc = (WTDocument) qr.nextElement();

						if( doc != null ) {

							// Compare tmldoc with doc.  If they are differnt, then display a message 
							// that we have updated
							if( !tmldoc.getPersistInfo().getObjectIdentifier().
									equals( doc.getPersistInfo().getObjectIdentifier() ) ) {
								this.docIterationHasBeenChanged = true;
								this.oldDocForHasChanged = doc;
								this.newDocForHasChanged = tmldoc;
							}

						}

						setContextObj( tmldoc );
						this.topLevelDocument = tmldoc;
						this.topLevelDocMaster = null;
					}else {
						setContextObj( docMaster );
						this.topLevelDocument = null;
						this.topLevelDocMaster = docMaster;
					}
				}else {
					this.topLevelDocument = null;
					this.topLevelDocMaster = null;
				}

				// output the page
				OutputStream out = res.getOutputStream();

				HTMLTemplate template = getTemplate( langs );
				template.process( out, this );
			}


		}catch( IOException ie ) {
			if( VERBOSE ) {
				System.err.println( "DocumentStructureProcessor.handleRequest() - " +
						"exception while processing the HTML template: " );
				ie.printStackTrace( System.err );
			}
			throw new WTException( ie );
		}catch( WTException we ) {

			if( VERBOSE ) {
				System.err.println( "DocumentStructureProcessor.handleRequest() - " +
									"exception caught: " );
				we.printStackTrace( System.err );
			}
			throw we;
		}
	}

	/**
	 * Gets the HTMLTemplate object.
	 * returns the internal reference to the html template.
	 **/
	public HTMLTemplate getTemplate( Vector langs ) 
		throws WTException {

		HTMLTemplate template = null;


		String templatename = TemplateName.getObjectProperties( DEFAULT_TEMPLATE );

		template = new HTMLTemplate( templatename );


		template.init( langs );

		return template;
	}

	public void setContextObj( Object obj ) {
		super.setContextObj( obj );
	}

	protected boolean hasConfigSpec() {

		boolean isconfigspec = false;

		if( getConfigSpec() != null ) {
			isconfigspec = true;
		}

		return isconfigspec;
	}

	protected ConfigSpec getConfigSpec() {
		if( this.configSpec == null ) {
			if( this.params != null && this.params.get( "config_spec" ) != null ) {

				java.io.Serializable obj = null;
				String cfgspecstr = (String) params.get( "config_spec" );

				if( cfgspecstr != null ) {
					try {
						obj = Encoder.decode( cfgspecstr );
						if( obj instanceof ConfigSpec ) {
							this.configSpec = (ConfigSpec) obj;
						}
					}catch( Exception ex ) {
						if( VERBOSE ) {
							System.err.println( "DocumentStructureProcessor.getConfigSpec() - " +
								"exception caught while decoding config spec: " );
							ex.printStackTrace( System.err );
						}

					}
				}

			}else {
				try {
					this.configSpec = WTDocumentHelper.service.findWTDocumentConfigSpec();

					// discard a config spec that has not been persisted
					if( !PersistenceHelper.isPersistent( this.configSpec ) ) {
						this.configSpec = null;
					}
				}catch( WTException we ) {
					// nothing to do in this case
					// log it for debugging
					if( VERBOSE ) {
						System.err.println( "DocumentStructureProcessor.getConfigSpec() - " +
							"exception caught while retrieving user's default config spec: " );
						we.printStackTrace( System.err );
					}
				}
			}
		}

		return this.configSpec;
	}

	public void displayDocumentStructure( Properties p, Locale loc, 
										  OutputStream out ) 
		throws WTException {

		if( this.docIterationHasBeenChanged ) {

			PrintWriter pw = getPrintWriter( out, loc );

			Object[] objs = new Object[2];

			objs[0] = this.oldDocForHasChanged.getIdentity();
			objs[1] = this.newDocForHasChanged.getIdentity();

			String msg = WTMessage.getLocalizedMessage( RESOURCE, "119",
														objs, loc );

			pw.println( msg );

			// reset values
			this.docIterationHasBeenChanged = false;
			this.oldDocForHasChanged = null;
			this.newDocForHasChanged = null;

		}


		if( getContextObj() != null && 
			getContextObj() instanceof WTDocument ) {

			PrintWriter pw = getPrintWriter( out, loc );

			// combine parameters
			this.params = combineParameters( p, this.params );

			String value = this.params.getProperty( "attribute_list" );

			if( value != null ) {
				this.attributes = getAttributeList( value );
			}else {
				this.attributes = getDefaultAttributeList();
			}

			outputScriptStart( pw, "JavaScript" );
			outputGoToPageFunction( pw, "goToPage" );
			outputScriptEnd( pw );

			StringBuffer htmlbuf = new StringBuffer();
			htmlbuf.append( getFormStart( "DocumentStructure" ) );

			pw.println( htmlbuf.toString() );

			// output form data 
			if( contextAction == null ) {
				outputInitialDocumentStructure( params, loc, pw );
			}else {
				outputDocumentStructure( params, loc, pw );
			}

			// output context data for operation of the applet
			outputContext( pw );

			htmlbuf = new StringBuffer();
			htmlbuf.append( getFormEnd() );

			pw.println( htmlbuf.toString() );
			pw.flush();
		}else {
			
			String docname = "";
			if( this.topLevelDocMaster != null ) {
				docname = this.topLevelDocMaster.getIdentity();
			}

			PrintWriter pw = getPrintWriter( out, loc );

			Object objs[] = { docname };

			String msg = WTMessage.getLocalizedMessage( RESOURCE, "120", objs, loc );

			pw.println( msg );
			pw.flush();

		}
	}

	/**
	 * This method outputs the initial documents structure of the document the 
	 * user has asked for.
	 **/
	protected void outputInitialDocumentStructure( Properties params, Locale loc, 
												   PrintWriter pw )
		throws WTException {

		WTDocument doc = (WTDocument) getContextObj();

		// execute usesIterations
		SortedEnumeration usesList = getDocumentsUsed( doc,loc );

		// set state based on mumber of uses this root object has
		int state = EXPANDED;

		if( usesList == null || usesList.size() == 0 ) {
			state = ROOT;
		}

		// start at level 0 always
		int level = 0;

		String value = getDocumentId( doc, null, level, level, state );

		String name = value;

		String strdoc = getDocumentString( doc, null, loc );

		// Add documentString to the cache
		addToCache( getReferenceString(doc), strdoc );

		// create hidden form for item and output
		outputHiddenField( "Node"+level, name, pw );

		// build HTML for the form
		strdoc = buildDocumentNodeString( level, state, doc, value, strdoc, loc );

		// output top level document string
		pw.println( strdoc );

		// output sub sub nodes or child nodes
		if( usesList != null ) {

			// output value of navigation nodes
			outputHiddenField( "node_count", String.valueOf( usesList.size() + level+1), pw );

			int nextLevel = level+1;
			int order = nextLevel;

			outputDocumentUses( usesList, nextLevel, order, COLLAPSED, loc, pw );
		} 

		pw.flush();

		if( VERBOSE ) {
			System.out.println( "DocumentStructureProcessor.outputInitialDocumentStructure() - " + 
				"outputting cache contents: " );
			dumpCache();
		}
	}

	/**
	 * Outputs the document structure after a node has been expanded or collapsed.
	 */
	protected void outputDocumentStructure( Properties props, Locale loc, 
											PrintWriter pw ) 
		throws WTException {

		String paramPageId 	= params.getProperty( PAGE_ID );
		String paramCntStr = params.getProperty( NODE_COUNT );

		if( paramCntStr != null ) {

			int pcount = Integer.valueOf( paramCntStr ).intValue();

			// retrieve the current context node
			DocumentTreeNode node = 
				new DocumentTreeNode( this.contextAction );
			if( VERBOSE ) {
				System.out.println( "outputDocumentStructure() - context node: " );
				System.out.println( node );
			}
			int additiveNodeCnt = 0;

			// check to see if we are expanding or collapsing
			if( node.getState() == COLLAPSED ) {
				// build nodes
				for( int i = 0; i < pcount; i++ ) {
					
					String coded = this.CODED_NAME + i;
					String name = (String) params.getProperty( coded );

					WTObject thisObj = null;
					WTDocumentUsageLink link = null;

					String outputStr = null;

					if( name != null ) {

						if( this.VERBOSE ) {
							System.out.println( "outputDocumentStructure() - " +
							"build Node for " + name );
						}

						DocumentTreeNode currentNode = 
							new DocumentTreeNode( name );

						// check to see if we expand or preserve the node
						// if the order is the same, then expanded node
						if( currentNode.getOrder() == node.getOrder() ) {

							// we have an expanded node
							// need to execute usesIterations again to find children
							SortedEnumeration usesList = 
								getDocumentsUsed( (WTDocument) getObjectFromReference( node.getOid() ), loc );

							// Determine state of expanded node by number of children 
							// nodes it has
							if( usesList.size() > 0 ) {
								currentNode.setState( EXPANDED );
								// build this node
								name = getDocumentId( currentNode );

								outputStr = getNodeString( currentNode, paramPageId, loc );

								// add node to cache
								addToCache( currentNode.getOid(), outputStr );

								// build html for a given node
								outputStr = buildDocumentNodeString( currentNode, name, outputStr, loc );
								pw.println( outputStr );

								// now output sub nodes
								additiveNodeCnt = usesList.size();
								outputDocumentUses( usesList, node.getLevel()+1,
													node.getOrder()+1, COLLAPSED, 
													loc, pw );
							}else {
								currentNode.setState( NO_CHILDREN );

								// build this node
								name = getDocumentId( currentNode );

								outputStr = getNodeString( currentNode, paramPageId, loc );

								// add node to cache
								addToCache( currentNode.getOid(), outputStr );

								// build html for a given node
								outputStr = buildDocumentNodeString( currentNode, name, outputStr, loc );
								pw.println( outputStr );
							}

						}else {

							// update node count
							currentNode.setOrder( 
								currentNode.getOrder() + additiveNodeCnt );

							// build this node
							name = getDocumentId( currentNode );

							outputStr = getNodeString( currentNode, paramPageId, loc );

							// add node to cache
							addToCache( currentNode.getOid(), outputStr );

							// build html for a given node
							outputStr = buildDocumentNodeString( currentNode, name, outputStr, loc );
							pw.println( outputStr );
						}
						// add the html string to the form, output it to the page
						outputHiddenField( this.CODED_NAME + currentNode.getOrder(), name, pw );
					}
				}
			}else if( node.getState() == EXPANDED )  {

				// build nodes
				for( int i = 0; i < pcount; i++ ) {
					String coded = this.CODED_NAME + i;
					String name = (String) params.getProperty( coded );

					String outputStr = null;

					WTObject thisObj = null;
					WTDocumentUsageLink link = null;

					if( name != null ) {
						if( VERBOSE ) {
							System.out.println( "outputDocumentStructure() - " +
									"build Node for " + name );
						}

						DocumentTreeNode currentNode = 
							new DocumentTreeNode( name );

						// check to see if we expand or preserve the node
						// if the order is the same, then collapsed node
						if( currentNode.getOrder() == node.getOrder() ) {


							// we have a collapsed node
							currentNode.setState( COLLAPSED );
							// build this node
							name = getDocumentId( currentNode );

							outputStr = getNodeString( currentNode, paramPageId, loc );

							// add node to cache
							addToCache( currentNode.getOid(), outputStr );

							// build html for a given node
							outputStr = buildDocumentNodeString( currentNode, name, outputStr, loc );
							pw.println( outputStr );

							// now skip the next n number of items in the list
							boolean done = false;
							int currentPosition = i+1;
							while( currentPosition < pcount && !done ) {
								String nextnm = this.CODED_NAME + (currentPosition);

								String nextstr = (String) params.getProperty( nextnm );

								DocumentTreeNode nextnode = 
									new DocumentTreeNode( nextstr );

								// check to see of this next node is part of this parent node
								if( nextnode.getLevel() > currentNode.getLevel() ) {
									additiveNodeCnt--;
								}else {
									// done executing these statements -> we've found 
									// a sibling
									done = true;
									i = currentPosition - 1;
								}

								currentPosition++;

							}

							// without a following sibling, skip to the end of the list
							if( !done ) {
								i = currentPosition - 1;
							}

						}else {
							// update node count
							currentNode.setOrder( 
								currentNode.getOrder() + additiveNodeCnt );

							// build this node
							name = getDocumentId( currentNode );

							outputStr = getNodeString( currentNode, paramPageId, loc );

							// add node to cache
							addToCache( currentNode.getOid(), outputStr );

							// build html for a given node
							outputStr = buildDocumentNodeString( currentNode, name, outputStr, loc );
							pw.println( outputStr );
						}
						// add the html string to the form, output it to the page
						outputHiddenField( this.CODED_NAME + currentNode.getOrder(), name, pw );

					}
				}
			}

			// output the new node count if there have been any additive nodes in the expand operation
			outputHiddenField( "node_count", String.valueOf( pcount + additiveNodeCnt ), pw );
		}else {
			if( this.VERBOSE ) {
				System.out.println( "outputDocumentStructure() - node count not in parameters." );
			}
		}
	}

	protected static String getDocumentId( WTObject document, WTObject parent, int level, int order, int state )
		throws WTException {

		String parentstr = NULL_STRING;
		if( parent != null ) {
			parentstr = getReferenceString( parent );
		}

		String value = level + ID_SEPARATOR + order + ID_SEPARATOR +
					state + ID_SEPARATOR + getReferenceString( document ) + ID_SEPARATOR
					+ parentstr;

		return value;
	}

	protected static String getDocumentId( DocumentTreeNode node ) {

		String value = node.getLevel() + ID_SEPARATOR + node.getOrder() + 
			ID_SEPARATOR +  node.getState() + ID_SEPARATOR + node.getOid() 
			+ ID_SEPARATOR + node.getLinkOid();

		return value;
	}

	protected void outputDocumentId( WTObject document, WTObject link, PrintWriter pw, int level, int order, int state ) 
		throws WTException {

		String docid = getDocumentId( document, link, level, order, state );

		String entry = new StringBuffer().append( "<INPUT TYPE=\"hidden\" VALUE=\"" ).append( docid ).
			append( "\" NAME=\"" ).append( CODED_NAME ).append( order ).append( "\">" ).toString();

		pw.println( entry );
	}

	protected void outputDocumentId( DocumentTreeNode node, PrintWriter pw )  {

		String docid = getDocumentId( node );

		String name = this.CODED_NAME + node.getOrder();

		outputHiddenField( name, docid, pw );
	}

	protected String getFormStart( String formname ) 
		throws WTException {

		// create page form and output
		Properties props = null;

		String hrefURL = GatewayURL.buildAuthenticatedURL("wt.enterprise.URLProcessor", "URLTemplateAction", props).toExternalForm();

		return getFormStart( formname, hrefURL, "POST" );
		
		
	}

	protected String getFormStart( String formname, String method_url, String method ) {


		String action = method;
		// use default method of POST
		if( method == null ) {
			action = "POST";
		}

		return new StringBuffer().append( "<FORM NAME=\"" ).
			append( formname ).append( "\" METHOD=" ).
			append( action ).append( " ACTION=" ).
			append( method_url ).append( ">" ).toString();
	}

	protected String getFormEnd() {

		String htmlentry = "</FORM>";

		return htmlentry;
	}

	protected void outputContext( PrintWriter pw ) 
		throws WTException {

		// properly set the action used in the page
		String action = DEFAULT_ACTION;

		if( this.params != null ) {
			if( (String) params.getProperty( "action" ) != null ) {
				action = (String) params.getProperty( "action" );
			}
		}

		// need to add action parameter so that the html will be formatted
		outputHiddenField( "action",
									 action,
									 pw );

		// add parameters needed by the applet
		if( this.topLevelDocument != null ) {
			outputHiddenField( "oid",
										 getReferenceString( this.topLevelDocument ),
										 pw );
		}

		// check for page if and add the page id
		outputHiddenField( this.PAGE_ID, getUniqueId(), pw );

		// add the current context action
		outputHiddenField( this.CONTEXT_ACTION, "", pw );

		// add the config spec
		try {
			if( getConfigSpec() != null ) {
				outputHiddenField( "config_spec", Encoder.encode( getConfigSpec() ), pw );
			}
		}catch( IOException ie ) {
			if( VERBOSE ) {
				System.err.println( "outputContext() - exception encoding config spec: " );
				ie.printStackTrace( System.err );
			}
		}
	}

	protected void outputDocumentUses( SortedEnumeration usesList, int level, int order, int state, Locale loc, PrintWriter pw ) 
		throws WTException {

		if( usesList != null ) {
			int count = 0;
			while( usesList.hasMoreElements() ) {
				String name = null;

				Persistable[] objarray = (Persistable[]) usesList.nextElement();

				// element 0 is the usage link, element 1 the used document or master
				String value = getDocumentId( (WTObject) objarray[1],
													(WTObject) objarray[0], level, count + order, state );

				name = this.CODED_NAME + (count + order); 

				WTDocumentUsageLink link = null;

				if( objarray[0] instanceof WTDocumentUsageLink ) {
					link = (WTDocumentUsageLink) objarray[0];
				}

				// now build link description
				String linkstr = null;

				// build the link html for the applet
				if( objarray[1] instanceof WTDocument ) {
					linkstr = getDocumentString( (WTDocument) objarray[1], link, loc );
				}else if( objarray[1] instanceof WTDocumentMaster ) {
					linkstr = getDocumentString( (WTDocumentMaster) objarray[1], link, loc );
				}

				// add to cache
				addToCache( getReferenceString( (WTObject) objarray[1] ), linkstr );

				// build html for a given node
				linkstr = buildDocumentNodeString( level, state, (WTObject) objarray[1], 
															 value, linkstr, loc );

				// add the html to the form
				outputHiddenField( name, value, pw );

				// output the html for the link
				pw.println( linkstr );

				count++;
			}
		}
	}

	protected String buildDocumentNodeString( int level, int state, WTObject node, 
	 										  String linkhtml, String text, 
											  Locale loc ) {

		String htmltxt = text;

		if( htmltxt != null ) {

			String linkdown = "&nbsp;";
			String headindent = "";

			if( node instanceof WTDocument ) {

				switch( state ) {
					case COLLAPSED:
						linkdown = 
							getContextActionLink( linkhtml, getImage( this.EXPAND_GIF ) );
						break;
					case EXPANDED:
						linkdown = 
							getContextActionLink( linkhtml, getImage( this.COLLAPSE_GIF ) );
						break;
					case NO_CHILDREN:
						headindent = SINGLE_SEPARATOR;
						break;
					case ROOT:
						break;
				}
			}else if( node instanceof WTDocumentMaster ) {
				headindent = SINGLE_SEPARATOR;
			}

			for( int i = 0; i < level; i++ ) {
				headindent = headindent + DISPLAY_SEPARATOR;
			}


			htmltxt = headindent + linkdown + htmltxt + "&nbsp;" +LINE_BREAK;
		}

		return htmltxt;
	}

	protected String buildDocumentNodeString( DocumentTreeNode node, String linkhtml, String text, Locale loc ) 
		throws WTException {

		String htmltxt = text;

		WTObject docobj = null;

		try {
			docobj = (WTObject) getObjectFromReference( node.getOid() );
		}catch( WTException e1 ) {
			// leave the object unresolved
		}

		if( htmltxt != null ) {

			String linkdown = "&nbsp;";
			String headindent = "";

			if( docobj instanceof WTDocument ) {

				switch( node.getState() ) {
					case COLLAPSED:
						linkdown = 
							getContextActionLink( linkhtml, getImage( this.EXPAND_GIF ) );
						break;
					case EXPANDED:
						linkdown = 
							getContextActionLink( linkhtml, getImage( this.COLLAPSE_GIF ) );
						break;
					case NO_CHILDREN:
						headindent = SINGLE_SEPARATOR;
						break;
					case ROOT:
						break;
				}
			}else if( docobj instanceof WTDocumentMaster ) {
				headindent = SINGLE_SEPARATOR;
			}

			for( int i = 0; i < node.getLevel(); i++ ) {
				headindent = headindent + DISPLAY_SEPARATOR;
			}

			htmltxt = headindent + linkdown + htmltxt + "&nbsp;" +LINE_BREAK;
		}

		return htmltxt;
	}

	protected String getDocumentString( WTDocument nextDoc, WTDocumentUsageLink link, Locale loc ) {
		String docString = "";

		if( nextDoc != null ) {
			String iconStr = "";

			try {
				iconStr = getObjectIconImgTag( nextDoc, getWCColor( (String) this.params.get( "styleClass" ) ) );
			}catch( Exception e ) {
				if( VERBOSE ) {
					System.err.println( "DocumentStructureProcessor.getDocumentString() - " +
										"exception caught retrieving icon: " );
					e.printStackTrace( System.err );
				}
			}
			docString = docString + iconStr + "&nbsp;";

			if( this.attributes != null && this.attributes.length > 0 ) {

				int len = this.attributes.length;

				boolean firstLinkAdded = false;

				for( int i = 0; i < len; i++ ) {
					Attribute att = this.attributes[i];
					String val = "";
					
					try {
						if( att.isLinkAttribute() ) {
							if( link != null ) {
								val = getObjectPropertyValueString( att.getAttribute(), null, loc, link );
							}
						}else {
							val = getObjectPropertyValueString( att.getAttribute(), null, loc, nextDoc );
						}
					}catch( WTException we ) {
						val = "";
						if( VERBOSE ) {
							System.err.println( "getDocumentString() - error getting value of attribute " + 
												att.getAttribute() );
						   	we.printStackTrace( System.err );
						}
					}

					if( firstLinkAdded == false && val != null && val.length() > 0 ) {

						// add open ID tag
						try {
							val = "<A HREF=javascript:goToPage('" + 
								getReferenceString( nextDoc ) + "','ObjProps');>" + 
								val + "</A>";
						}catch( WTException we ) {

							if( VERBOSE ) {
								System.err.println( "getDocumentString() - error retrieveing reference to document: " );
								we.printStackTrace();
							}
						}
						firstLinkAdded = true;

					}

					if( val != null && val.length() > 0 ) {

						docString = docString + val + "&nbsp;";	
					}
				}
			}

		}

		return docString;
	}

	protected String getDocumentString( WTDocumentMaster docmtr, WTDocumentUsageLink link, Locale loc ) {
		String docString = "";

		if( docmtr != null ) {

			String iconStr = "";

			try {
				iconStr = getObjectIconImgTag( docmtr, getWCColor( (String) this.params.get( "styleClass" ) ) );
			}catch( Exception e ) {
				if( VERBOSE ) {
					System.err.println( "DocumentStructureProcessor.getDocumentString() - " +
										"exception caught retrieving icon: " );
					e.printStackTrace( System.err );
				}
			}

			docString = docString + iconStr + "&nbsp;";

			if( this.attributes != null && this.attributes.length > 0 ) {

				int len = this.attributes.length;

				boolean firstLinkAdded = false;

				for( int i = 0; i < len; i++ ) {
					Attribute att = this.attributes[i];
					String val = "";
					
					try {
						if( att.isLinkAttribute() ) {
							val = getObjectPropertyValueString( att.getAttribute(), null, loc, link );
						}else {
							val = getObjectPropertyValueString( att.getAttribute(), null, loc, docmtr );
						}
					}catch( WTException we ) {
						val = "";
						if( VERBOSE ) {
							System.err.println( "getDocumentString() - error getting value of attribute " + 
								att.getAttribute() );
							we.printStackTrace( System.err );
						}
					}

					if( firstLinkAdded == false && val != null && val.length() > 0 ) {

						// add open ID tag
						try {
							val = "<A HREF=javascript:goToPage('" + 
								getReferenceString( docmtr ) + "','ObjProps');>" + 
								val + "</A>";
						}catch( WTException we ) {

							if( VERBOSE ) {
								System.err.println( "getDocumentString() - error retrieveing reference to document: " );
								we.printStackTrace();
							}
						}
						firstLinkAdded = true;
					}

					if( val != null && val.length() > 0 ) {
						docString = docString + val + "&nbsp;";	
					}
				}
			}
		}

		return docString;
	}

	protected SortedEnumeration getDocumentsUsed( WTDocument obj, Locale loc ) 
		throws ConfigException, WTException {

		SortedEnumeration sorted = null;

		// execute usesIterations
		if( getConfigSpec() != null ) {
			QueryResult usesList = 
				StructHelper.service.navigateUsesToIteration( obj, false, 
																new ConfigSpec[]{ getConfigSpec() } );

			sorted = new SortedEnumeration( usesList, new SortCollationKeyFactory(loc) );

			usesList = null;
		}

		return sorted;
	}

	protected String getNodeString( DocumentTreeNode node, String paramPageId, Locale loc ) 
		throws WTException {

		String returnstr = null;


		if( VERBOSE ) {
			System.out.println( "getNodeString() - page id = " + paramPageId );
		}
		if( paramPageId != null ) {
			returnstr = (String) nodeCache.get( paramPageId + node.getOid() );
		}

		if( paramPageId == null || returnstr == null ) {
			if( VERBOSE ) {
				System.out.println( "getNodeString() - retrieving node from database" );
			}

			returnstr = getNodeStringFromDatabase( node, loc );
		}

		return returnstr;
	}

	protected String getNodeStringFromDatabase( DocumentTreeNode node, Locale loc ) 
		throws WTException {

		String returnstr = null;

		if( node != null ) {
			// retrieve the node object
			Persistable obj = getObjectFromReference( node.getOid() );
			WTDocumentUsageLink link = null;

			if( node.getLinkOid() != null && !node.getLinkOid().equals( NULL_STRING ) ) {

				Persistable tmpobj = getObjectFromReference( node.getLinkOid() );

				if( tmpobj == null || tmpobj instanceof WTDocumentUsageLink ) {
					link = (WTDocumentUsageLink) tmpobj;
				}
				tmpobj = null;
			}

			// retrieve document string which will be used for node display
			if( obj instanceof WTDocument ) {
				returnstr = getDocumentString( (WTDocument) obj, link, loc );
			}else if( obj instanceof WTDocumentMaster ) {
				returnstr = getDocumentString( (WTDocumentMaster) obj, link, loc );
			}
		}

		return returnstr;
	}

	//-----------------------
	// static helper methods
	//-----------------------

	protected static String getImage( String filepath ) {

		String imgtag = "<IMG BORDER=0 src=\"" + CODEBASE + "/" + 
			filepath + "\">"; 

		return imgtag;
	}

	protected static String getContextActionLink( String name, String image ) {

		name = "javascript:submitForm('" + name + "')";

		return HtmlUtil.createLink( name, null, image );
	}

	public static void outputHiddenField( String name, String value, 
										  PrintWriter pw ) {

		pw.println( getHiddenFieldHTML( name, value ) );
	}

	public static String getHiddenFieldHTML( String name, String value ) {

		String htmltxt = new StringBuffer().append( "<INPUT TYPE=\"hidden\" NAME=\"" ).
			append( name ).append( "\" VALUE=\"" ).append( HTMLEncoder.encodeForHTMLAttribute( value ) ).
			append( "\">" ).toString();

		return htmltxt;
	}

	public void outputGoToPageFunction( PrintWriter pw, String name ) 
		throws WTException {

		String goToPageFmt = name;

		if( goToPageFmt == null ) {
			goToPageFmt = "goToPage";
		}

		try {
			Class cls = Class.forName( "wt.enterprise.URLProcessor" );

			// output URL
			Properties props = null;

			URL returnurl = GatewayURL.getAuthenticatedGateway( null ).
				 getURL( cls.getName(), "URLTemplateAction", null, props ); 

			pw.println( "function " + goToPageFmt + "( oid, action ) {" );
			pw.println( "\tlocation.href=\"" + returnurl.toExternalForm() +
						"?action=\" + action + \"&oid=\" + oid;" );
			pw.println( "}" );
		}catch( ClassNotFoundException ce ) {
			if( VERBOSE ) {
				System.err.println( "DocumentStructureProcessor.outputGoToPageFunction() - " +
					"could not find wt.enterprise.URLProcessor class: " );
				ce.printStackTrace( System.err );
			}
			throw new WTException( ce );
		}

	}

	public void outputSubmitFunction( PrintWriter pw, String name ) {

	}

	public void outputScriptStart( PrintWriter pw, String lang ) {
		if( lang != null && lang.length() > 0 ) {
			pw.println( "<SCRIPT LANGUAGE=" + lang + ">" );
		}
	}

	public void outputScriptEnd( PrintWriter pw ) {
		pw.println( "</SCRIPT>" );
	}

	/**
	 * Builds an id for this page, used as prefix for the node cache keys
	 */
	protected String getUniqueId() {
		if( this.pageId == null ) {
			Calendar now = Calendar.getInstance();

			this.pageId = String.valueOf( now.get( Calendar.SECOND ) ) + hashCode();
		}

		return this.pageId;
	}

	/**
	 * Adds a field to the node cache
	 */
	protected void addToCache( String name, String content ) {

		String key = getUniqueId() + name;

		nodeCache.put( key, content );
	}

	/**
	 * Debugging method.  Dumps the contents
	 * of the cache to standard output
	 */
	protected void dumpCache() {
		Enumeration entries = nodeCache.entries();

		while( entries.hasMoreElements() ) {
			System.out.println( entries.nextElement() + "\n" );
		}
	}

	protected Properties getParameters( HTTPRequest req ) {

		Properties pms = new Properties();

		// first, add all the properties from the query string
		pms = combineParameters( req.splitQueryString(), pms );

		// add all the properties from the form data
		pms = combineParameters( req.getFormData(), pms );

		// parameters stored on the request take precedence
		Object obj = req.bizData;

		if( obj instanceof Properties ) {
			pms = combineParameters( (Properties) obj, pms );
		}

		return pms;
	}

	//----------------------
	// inner classes
	//----------------------
	public class DocumentTreeNode {

		private int level = -1;

		private int order = -1;

		private int state = -1;

		private String oid = null;

		private String linkOid = null;

		public void setOrder( int order ) {
			this.order = order;
		}

		public int getOrder() {
			return this.order;
		}

		public void setLevel( int level ) {
			this.level = level;
		}

		public int getLevel() {
			return this.level;
		}

		public void setOid( String oid ) {
			this.oid = oid;
		}

		public String getOid() {
			return this.oid;
		}

		public void setLinkOid( String linkOid ) {
			this.linkOid = linkOid;
		}

		public String getLinkOid() {
			return this.linkOid;
		}

		public void setState( int state ) {
			this.state = state;
		}

		public int getState() {
			return this.state;
		}

		/**
		 * Parses a node id of the form level&order&state&oid&linkOid
		 **/
		public DocumentTreeNode( String encodedNode ) {

			// Parse the string
			StringTokenizer st = new StringTokenizer(encodedNode,DocumentStructureProcessor.ID_SEPARATOR);

			String level = st.nextToken();

			setLevel( Integer.valueOf( level ).intValue() );

			String order = st.nextToken();

			setOrder( Integer.valueOf( order ).intValue() );

			String state = st.nextToken();

			setState( Integer.valueOf( state ) );

			String oid = st.nextToken();

			setOid( oid );

			String linkOid = st.nextToken();

			setLinkOid( linkOid );
		}

		public String toString() {

			// create stringbuf and add content
			String str = new StringBuffer().append( "**** DOCUMENT TREE NODE ****" ).
				append( "\n\tLevel:         " ).append( getLevel() ).
				append( "\n\tOrder:         " ).append( getOrder() ).toString();

			String state = "";

			switch( getState() ) {
				case COLLAPSED:
					state = "Collapsed";
					break;
				case EXPANDED:
					state = "Expanded";
					break;
				case NO_CHILDREN:
					state = "No Children";
					break;
				case ROOT:
					state = "Root Node";
					break;
			}

			// add state description
			str += ( "\n\tState:         " + state );

			// add object and link information
			str += ( "\n\tDocument Oid:      " + getOid() );

			return str + "\n\tDocument Link Oid: " + getLinkOid();	
		}
	}

	// ------------------------
	// static utility methods 
	// ------------------------
	protected static Properties combineParameters( Properties newprops, Properties oldprops ) {

		Properties combinedProps = oldprops;

		if( newprops != null ) {
			if( oldprops == null ) {
				oldprops = new Properties();
			}

			for( Enumeration e = newprops.propertyNames(); e.hasMoreElements(); ) {

				String key = (String) e.nextElement();

				String val = (String) newprops.getProperty( key );

				oldprops.put( key, val );

			}
			combinedProps = oldprops;
		}

		return combinedProps;
	}

	public static Persistable getObjectFromReference( String reference ) 
		throws WTException {

		ReferenceFactory rf = new ReferenceFactory();

		return rf.getReference( reference ).getObject();

	}

	/**
	 * Outputs the current config spec to the specified output stream.
	 */
	public void outputConfigSpec( Properties props, Locale l, OutputStream out ) {
		HTMLTemplate template = null;

		// set the context object to be the current config spec value
		Object curObj = getContextObj();

		if( getConfigSpec() != null ) {

			if( getConfigSpec() instanceof WTDocumentConfigSpec &&
				( (WTDocumentConfigSpec) getConfigSpec() ).getActive() != null ) {
				setContextObj( ((WTDocumentConfigSpec) getConfigSpec()).getActive() );
			}else {
				setContextObj( getConfigSpec() );
			}

			try {
				template = getConfigSpecDisplayTemplate( l );
				template.process( out, this );
			}catch( Exception ex ) {
				if( VERBOSE ) {
					System.err.println( "outputConfigSpec() - exception retrieving template " );
					ex.printStackTrace( System.err );
				}
			}

			// reset the context object back to the original
			setContextObj( curObj );
		}
	}

	/**
	 * Retrieves the config spec display template which will be used for
	 * the configspec being shown.
	 */
	protected HTMLTemplate getConfigSpecDisplayTemplate( Locale loc ) 
		throws WTException {

		HTMLTemplate template = null;

		if( getConfigSpec() != null ) {

			String csClass = getConfigSpec().getClass().getName();

			// retrieve the base config spec if the current config spec 
			// is a WTDocumentConfigSpec
			if( getConfigSpec() instanceof WTDocumentConfigSpec ) {
				ConfigSpec baseSpec = ((WTDocumentConfigSpec) getConfigSpec()).getActive();
				if( baseSpec != null ) {
					csClass = baseSpec.getClass().getName();
				}
			}

			csClass = csClass.substring( csClass.lastIndexOf(".") + 1 );

			// Retrieve the verbose display template.
			template = 
				new HTMLTemplate( 
					TemplateName.getObjectIdentificationVerbose( csClass + "Display" ) );

			if( loc != null ) {
				template.init( loc, true );
			}else {
				template.init();
			}
		}

		return template;
	}

	/**
	 * Retrieves the form which will be used to set the config spec.
	 */
	protected String getConfigSpecForm() 
		throws WTException {

		String csFormName = null;

		if( getConfigSpec() != null ) {
			String csClass = getConfigSpec().getClass().getName();

			// retrieve the base config spec if the current config spec 
			// is a WTDocumentConfigSpec
			if( getConfigSpec() instanceof WTDocumentConfigSpec ) {
				ConfigSpec baseSpec = ((WTDocumentConfigSpec) getConfigSpec()).getActive();
				if( baseSpec != null ) {
					csClass = baseSpec.getClass().getName();
				}
			}

			csClass = csClass.substring( csClass.lastIndexOf(".") + 1 );

			csFormName = "Set" + csClass;
		}

		return csFormName;
	}

	/**
	 * Outputs the config spec link
	 */
	public void outputConfigSpecLink( Properties props, Locale l, OutputStream out ) {

		if( this.topLevelDocument != null || this.topLevelDocMaster != null ) {

			PrintWriter pw = getPrintWriter( out, l );

			pw.print( getConfigSpecLink( props, l ) );


			pw.flush();
		}
	}

		/**
		 * Retrieves the config spec link
		 */
	public String getConfigSpecLink( Properties props, Locale loc ) {

		String link = "";

		String desc = WTMessage.getLocalizedMessage( RESOURCE, "14", null, loc );

		String style = null;

		if( props != null ) {
			desc = (String) props.getProperty( "label", desc );

			desc = splitString( desc );

			style = props.getProperty( "style" );

		}

		if( this.configSpec != null ) {
			try {
				URL url = GatewayURL.buildAuthenticatedURL( "wt.doc.DocConfigSpecProcessor" , "generateForm", (Properties)null);

				link += getFormStart( "configSpecLink", url.toExternalForm(), "POST" ) ;

				link += getHiddenFieldHTML( "form" ,this.getConfigSpecForm() );

				link += getHiddenFieldHTML( "Class" ,"java.lang.Object" );

				link += getHiddenFieldHTML( "Action" ,"SetWTDocumentStandardConfigSpec" );

				link += getHiddenFieldHTML( "return_action" ,"document_structure" );

				link += getHiddenFieldHTML( "return_template" ,
							  TemplateName.getObjectProperties( DEFAULT_TEMPLATE ) );

				try {
					link += getHiddenFieldHTML( "config_spec", Encoder.encode( this.configSpec ) );
				}catch( IOException ie ) {
					if( VERBOSE ) {
						System.err.println( "getConfigSpecLink() - error encoding the config spec: " );
						ie.printStackTrace();
					}
				}

				WTObject wtrefObj = this.topLevelDocument;

				if( wtrefObj == null ) {
					wtrefObj = this.topLevelDocMaster;
				}

				// add the reference to be used to retrieve the object
				if( wtrefObj != null ) {
					try {
						String oidString = 
						getHiddenFieldHTML( "return_oid", 
											getReferenceString( wtrefObj ) );

						link += oidString;

					}catch( WTException we ) {

						if( VERBOSE ) {
							System.err.println( "getConfigSpecLink() - error retrieving the object reference: " );
							we.printStackTrace( System.err );
						}
					}

				}

				link += getFormEnd();

				link += "<A HREF=\"javascript:document.configSpecLink.submit()\">" + desc + "</A>";

			}catch( WTException wte ) {
				link = desc;
			}

		}

		return link;
  	}

	/**
	 * Splits a string in the format: string1&string2&string3 
	 * into a string seperated by spaces
	 */
	protected static String splitString( String instr ) {
		if( instr != null ) {
			instr = instr.replace( DocumentStructureProcessor.ID_SEPARATOR.
						toCharArray()[0], ' ' );
		}

		return instr;
	}

	/**
	 * Retrieves an array of attribute objects from a string that contains
	 * the attributes list.
	 */
	protected Attribute[] getAttributeList( String attlist ) {

		Attribute[] atts = null;

		if( attlist != null ) {
			StringTokenizer st = 
				new StringTokenizer( attlist, 
									 DocumentStructureProcessor.LIST_SEPARATOR );

			if( st != null ) {
				int i = 0;

				atts = new Attribute[ st.countTokens() ];

				while( st.hasMoreTokens() ) {
					String attstr = st.nextToken();

					boolean linkAtt = false;

					if( attstr.startsWith( LINK_ATTRIBUTE ) ) {
						attstr = attstr.substring( LINK_ATTRIBUTE.length() );
						linkAtt = true;
					}

					Attribute att = new Attribute( attstr, linkAtt );

					atts[i++] = att;
				}
			}
		}else {
			atts = getDefaultAttributeList();
		}

		return atts;
	}

	/**
	 * Retrieves the attributes defined in the resource/property file.
	 */
	protected Attribute[] getDefaultAttributeList() {

		Attribute[] atts = null;

		if( DEFAULT_ATTRIBUTE_LIST != null ) {
			StringTokenizer st = 
				new StringTokenizer( DEFAULT_ATTRIBUTE_LIST, 
									 DocumentStructureProcessor.LIST_SEPARATOR );

			if( st != null ) {

				int i = 0;

				atts = new Attribute[ st.countTokens() ];

				while( st.hasMoreTokens() ) {

					String attstr = st.nextToken();

					boolean linkAtt = false;

					if( attstr.startsWith( LINK_ATTRIBUTE ) ) {
						attstr = attstr.substring( LINK_ATTRIBUTE.length() );
						linkAtt = true;
					}

					Attribute att = new Attribute( attstr, linkAtt );

					atts[i++] = att;
				}
			}
		}

		return atts;
	}

	//------------------
	// inner class
	//------------------
	public class Attribute {

		private String attribute;

		private boolean isLinkAttribute = false;

		public Attribute( String attribute ) {
			this.attribute = attribute;
		}

		public Attribute( String attribute, boolean isLinkAtt ) {
			this.attribute = attribute;
			this.isLinkAttribute = isLinkAtt;
		}

		public void setAttribute( String att ) {
			this.attribute = att;
		}

		public String getAttribute() {
			return this.attribute;
		}

		public void setLinkAttribute( boolean bol ) {
			this.isLinkAttribute = bol;
		}

		public boolean isLinkAttribute() {
			return this.isLinkAttribute;
		}

		public String toString() {
			return new StringBuffer().append( "Attribute: " ).append( this.attribute ).
				append( " Is Link: " ).append( this.isLinkAttribute ).toString();
		}
	}

	// -----------------------------------------------------------------
	// inner class SortCollationKeyFactory
	// -----------------------------------------------------------------
	private class SortCollationKeyFactory extends CollationKeyFactory {

		private Locale locale;

		/**
		 * Constructor
		 */
		public SortCollationKeyFactory( Locale locale ) {
			super( locale );
			this.locale = locale;
		} // SortCollationKeyFactory()

		public String getCollationString( Object objectToGetKeyFrom ) {
			String key = null;
			WTObject wt = null;

			if( objectToGetKeyFrom != null ) {
				try {

					if( objectToGetKeyFrom instanceof Persistable[] ) {
						Persistable[] temp = (Persistable[]) objectToGetKeyFrom;
						if( temp[1] instanceof WTObject ) {
							wt = (WTObject) temp[1];
						}
					}

					if( wt instanceof WTDocument ) {
						key = ((WTDocument)wt).getNumber();
					}else if( wt instanceof WTDocumentMaster ) {
						key = ((WTDocumentMaster)wt).getNumber();
					}else {
						LocalizableMessage lmsg = wt.getDisplayIdentity();
						if( lmsg != null ) {
							key = lmsg.getLocalizedMessage( this.locale );
						}else {
							key = wt.getIdentity();
						}
					}

				} catch( Exception e ) {
					key = null;
				}
			}
			if( key == null ) {
				key = "";
			}
			return key;
		} // getCollationString()
	} // SortCollationKeyFactory
}
