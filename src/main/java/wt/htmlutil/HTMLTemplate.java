package wt.htmlutil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Vector;

import wt.httpgw.LanguagePreference;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.util.Cache;
import wt.util.LocalizedResource;
import wt.util.ResourceLister;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The HTMLTemplate class encapsulates a Template file with methods for including values from name/value pairs
 * that are defined in a client or server side.  The class uses a cache in order to reduce file I/O and
 * cpu overhead related to processing the template into separate file pieces.
 * 
 * @see ProcessTemplate
 */
public class HTMLTemplate extends LocalizedResource{
	/**
	 * Read once from wt.properties when the class loads; any failure here aborts class loading, so
	 * these fields are never left unset.
	 */
	private static final String WT_HOME;
	private static final String FILE_SEPARATOR;
	private static final int MAX_CACHE_SIZE;
	private static final boolean TEMPLATE_VERBOSE;
	private static final boolean CACHE_ENABLED;
	private static final boolean PROCESS_TIMED;
	private static Cache templateCache = null;

	static {
		try {
			WTProperties p = WTProperties.getLocalProperties();
			WT_HOME = p.getProperty("wt.home");
			CACHE_ENABLED = p.getProperty("wt.template.cache.enabled", true);
			MAX_CACHE_SIZE = p.getProperty("wt.template.cache.size", 50);
			FILE_SEPARATOR = java.io.File.separator;
			TEMPLATE_VERBOSE = p.getProperty("wt.template.cache.verbose", false);
			PROCESS_TIMED = p.getProperty("wt.template.cache.timed", false);
		} catch (Throwable t) {
			System.err.println("Error initializing " + HTMLTemplate.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}//end try catch
		// One cache shared by every instance, holding at most MAX_CACHE_SIZE processed templates
		// (50 unless configured).
		templateCache = new Cache(MAX_CACHE_SIZE);
	}
	/**
	 * Create a new <code>HTMLTemplate</code> for the specified resource.
	 * The name is the base name of the Template.  The suffix is
	 * fixed at .html and proposed alternates are offered of .htm and .js
	 *
	 * @param theResourceName  The base-name of the desired resource
	 **/
	public HTMLTemplate(String theResourceName) {
		// The base name always gets ".html"; ".htm" and ".js" are the alternates offered to
		// LocalizedResource.
		super(theResourceName + ".html", new String[]{".htm", ".js"});
	}

	/**
	 * Initialize the resource with the default locale.
	 **/
	@Override
	public void init() throws WTException {
		// Closes any stream from an earlier init before the resource is resolved again, so
		// re-initialising does not leave it open.
		closeInput();
		super.init(Locale.getDefault());
	}

	/**
	 * Initialize the resource with a specified locale.
	 **/
	@Override
	public void init(Locale theLocale) throws WTException {
		closeInput();
		super.init(theLocale);
	}

	/**
	 * Initialize the resource with a specified locale.
	 *
	 * @param theLocale the requested locale
	 * @param applyLocale whether the specified locale should also be set
	 *        as the resource's locale
	 **/
	public void init(Locale theLocale, boolean applyLocale) throws WTException {
		// The locale set here is applied after init, so it overrides whatever locale the lookup
		// chose.
		init(theLocale);
		if (applyLocale)
			super.setLocale(theLocale);
	}


	/**
	 * Initialize the resource with a specified set of language preferences
	 *
	 * @param preferences a Vector containing Locale preferences 
	 **/
	@Override
	public void init(Vector preferences) throws WTException{
		closeInput();
		super.init(preferences);
	}

	/**
	 * Returns the encoding used to produce the template - based on the template's locale.
	 *
	 * @returns String containing a valid encoding name.
	 * @see LocalizedResource
	 * @see TemplateOutputStream
	 **/
	public String getEncoding(){
		// The encoding follows the resolved locale, so it is only meaningful after init.
		return TemplateOutputStream.getEncoding(super.getLocale());
	}

	/**
	 * Execute the template against the supplied params.
	 *
	 * @param params Name-Value parameters associated with the template.
	 * @param oStream The OutputStream to write processed values
	 **/
	public void process(OutputStream oStream, Object params) throws WTException {
		if (PROCESS_TIMED)System.out.println("HTMLTemplate.process: Start " + (new java.util.Date(System.currentTimeMillis())).toString());
        try {
			String sFile = getResourceName();
			if( sFile == null )
			{
				// Resolve lazily when process is called before any init.
				init();
				sFile = getResourceName();
			}//endif
			ProcessTemplate pt = new ProcessTemplate();
				
			if ( CACHE_ENABLED ){
				CachedHTMLTemplate template = (CachedHTMLTemplate) templateCache.get(sFile);
				MethodContext mc = null;
				try{
					mc = MethodContext.getContext();
				}catch(MethodServerException mse){}

				// The file date is checked at most once per template per method context, because
				// the context is marked below. With no context (mc null), every call checks the
				// file.
				if( template == null || mc == null || mc.get(sFile) == null)
				{
					File fTemplate = new File(WT_HOME + FILE_SEPARATOR + "codebase" + FILE_SEPARATOR + sFile);
					// File.lastModified gives 0 for a missing file, which never invalidates a
					// cached entry.
					long lastModified = fTemplate.lastModified();

					if( template != null)
					{
						if ( TEMPLATE_VERBOSE )System.out.println("HTMLTemplate: Cached Template Found");
						if( lastModified > template.getLastModified() )
						{
							if ( TEMPLATE_VERBOSE )System.out.println("HTMLTemplate: Template has been modified, creating new");
							template = null;
						}
					}
					else{
						if ( TEMPLATE_VERBOSE )System.out.println("HTMLTemplate: No cached template found, creating");
					}
					if( template == null )
					{
						template = pt.processTemplateCached(getInputStream(), params, super.getLocale());
						template.setLastModified(lastModified);
						// The key is the same resource name held in sFile.
						templateCache.put(super.getResourceName(), template);
					}
					// Marks this template as checked for the rest of the current method context.
					if (mc != null) mc.put(sFile, sFile);
				}
				template.execute(oStream, params, super.getLocale());
			}else{
				pt.processTemplate(getInputStream(), oStream, params, super.getLocale());
			}
		} catch (WTException wte){
			throw wte;
		} catch(Exception e) {
			throw new WTException(e);
		} finally {
			// Runs on every path, including cache hits, so the resource stream is always released.
			closeInput();
			if (PROCESS_TIMED)System.out.println("HTMLTemplate.process: Finish " + (new java.util.Date(System.currentTimeMillis())).toString());
		}
	}

	/**
	 * List the available base templates.
	 *
	 * @param theName to search for
	 * @return List a listing of the base templates
	 **/
	public static String[] listBaseTemplates(String theName) throws WTException{
		InputStream inFile = null;
		InputStream resInput = null;
		int theCount = 0;
		try{
			String[] templates = ResourceLister.list( theName, new TemplateFilter() );
			// Keeps only the part before the first '.', e.g. "foo.html" gives "foo". A name
			// without '.' makes substring throw, which surfaces as WTException.
			if( templates != null ) for(int i=0; i < templates.length; i++) templates[i] = templates[i].substring( 0, templates[i].indexOf('.') );
			return templates;
		} catch(Exception e){
			throw new WTException(e);
		}
	}

	public void closeInput(){
		super.closeInputStream();
	}

	/**
	 * @param sArgs[0] Name of template.
	 */
	public static void main(String[] sArgs) {
		try{
			// Needs the resource name and an Accept-Language string.
			if ( sArgs.length < 2 ){
				System.out.println("Usage: HTMLTemplate resourceName HTTPAcceptLanaguageString");
				return;
			}//endif
			Vector preferences = LanguagePreference.getAcceptLanguagePreferences(sArgs[1]);
			HTMLTemplate template = new HTMLTemplate( sArgs[0] );
			template.setDebug(true);
			template.init( preferences );
			String name = template.getResourceName();
			System.out.println("match: " + name);
			Locale resLocale = template.getLocale();
			if( resLocale != null  )System.out.println("locale = " + resLocale.toString());
			String[] listing = listBaseTemplates("templates");
			if( listing != null ) for(int i=0; i < listing.length; i++) System.out.println("list: " + listing[i]);
		}catch(WTException wte){wte.printStackTrace();}
	}//end main
}//end HTMLTemplate
