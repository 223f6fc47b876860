/*
 * Builds AWT icon images and lists of icon hrefs for classes and business objects, and caches both
 * by icon key. An icon delegate from a delegate factory supplies a selector. While that selector
 * is not a resource key, the delegate is resolved again and again until it is, and every key met
 * on the way is mapped to the final image in iconTable and, for hrefs, to the final href in
 * hrefTable. Adornments named by the selector choose overlay glyphs, which the constructor loads
 * once and which are painted over the icon pixel by pixel. The href methods lend the shared
 * url_factory field to their helpers for the length of one call, while the static methods compute
 * an href without any cache.
 */
package wt.clients.util;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.IconDelegate;
import wt.fc.IconDelegateFactory;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.httpgw.URLFactory;
import wt.inf.container.WTContainer;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.util.IconSelector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Each instance owns its two caches and seven glyph images. The externalized form holds none of
 * them, only a version id, and reading it needs a public no-argument constructor that loads them
 * again.
 */
public class IconCache implements IconCacheIF, Externalizable {
    private static final String   RESOURCE = "wt.clients.util.utilResource";
    /**
     * Used as the class name in the InvalidClassException raised for an unknown stream version.
     */
    private static final String CLASSNAME = IconCache.class.getName();

	static final long serialVersionUID = 1L;

	/** Version id written to and expected from the externalized stream. */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	/**
	 * Version id of the previous externalized format, still accepted on read.
	 **/
	protected static final long OLD_FORMAT_VERSION_UID = 6816248333397594926L;

	/**
	 * Each public href method sets this at its start and sets it back to null before it returns.
	 * _getIconHREF and _getGlyphsHREF read it, so they only get a factory when called inside that
	 * window.
	 */
	private URLFactory url_factory = null;
	/**
	 * Icon key to loaded Image. Every key along a resolution chain points at the same image, so a
	 * later lookup of any of those keys skips resolution.
	 */
	private Hashtable iconTable     = null;
	/**
	 * Icon key or glyph location to href string. Filled by _getIconHREF and _getGlyphsHREF.
	 */
	private Hashtable hrefTable     = null;
	/**
	 * These are defaults only. The constructor replaces each one with a local property of the same
	 * purpose when that property is set.
	 */
	private String WORKING_GLYPH_LOC 			= "wt/clients/images/workingcopy_glyph.gif";
	private String CHECK_OUT_GLYPH_LOC			= "wt/clients/images/checkout_glyph.gif";
	private String SHORTCUT_GLYPH_LOC			= "wt/clients/images/shortcut_glyph.gif";
	private String MASTER_GLYPH_LOC				= "wt/clients/images/master_glyph.gif";
	private String SHARED_TO_GLYPH_LOC			= "wtcore/images/glyph/shared_out.gif";
	private String SHARED_FROM_GLYPH_LOC		= "wtcore/images/glyph/shared_in.gif";
	private String CHECKED_OUT_FROM_PDM_GLYPH_LOC = "wtcore/images/glyph/proj_avail.gif";
	/**
	 * Filled by the constructor, which waits until all seven have loaded or throws.
	 */
	private Image WORKING_GLYPH = null;
	private Image CHECK_OUT_GLYPH = null;
	private Image SHORTCUT_GLYPH = null;
	private Image MASTER_GLYPH = null;
	private Image SHARED_TO_GLYPH     = null;
	private Image SHARED_FROM_GLYPH   = null;
	private Image CHECKED_OUT_FROM_PDM_GLYPH = null;
	private IconDelegateFactory delegateFactory = null;

	/**
	 * Serves as the image observer for MediaTracker and getWidth/getHeight, and as the factory for
	 * merged images through createImage.
	 */
	private Panel temp;

	private static boolean DEBUG = false;

	static 
	{
		try {

			WTProperties localProperties = WTProperties.getLocalProperties();
			// Each lookup uses the current value as its default, so the class-specific property
			// wins when it is set, then the general one, then false.
			DEBUG = localProperties.getProperty("wt.icons.verbose", DEBUG);
			DEBUG = localProperties.getProperty("wt.clients.util.IconCache.verbose", DEBUG);
		} 
		catch (Throwable ex) 
		{
			// If the properties cannot be read, DEBUG stays false and the class still loads.
			ex.printStackTrace();
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {

		// Only the version id is written. A reader rebuilds all state through the no-argument
		// constructor before readExternal runs.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Both flags are false and go unused on this path. Any return means the stream was
		// accepted.
		readVersion(this, in, in.readLong(), false, false);
    }

	/**
	 * Reads the externalized form of IconCache.
	 * @param ICACHE the instance being read
	 * @param in the input stream
	 * @param version the version id read from the stream
	 **/
	protected boolean readVersion(IconCache ICACHE, ObjectInput in, long version,
					boolean callReadExt, boolean ret) throws IOException, 
						ClassNotFoundException {
		// Returns true for the current id. For any other id the result comes from readOldVersion,
		// which either returns true or throws.
		boolean readNewVersion = true;

		if (version != EXTERNALIZATION_VERSION_UID) {
			readNewVersion = readOldVersion(in, callReadExt, ret, version);
		}
		return readNewVersion;
	}


	/**
	 * Reads the externalized form of IconCache from an old version
	 * @param in the input stream
	 * @param version the version id read from the stream
	 **/
	private boolean readOldVersion(ObjectInput in, boolean callReadExt, boolean ret,
								long version) throws IOException, ClassNotFoundException {
		boolean readOldVersion = true;
	
		// The previous format id is accepted with nothing more to read. Any third id, for example
		// 1L, throws InvalidClassException naming both ids.
		if (version == OLD_FORMAT_VERSION_UID) {
			// Old formats don't write anything meaningful
		} else {
			throw new InvalidClassException(CLASSNAME,"Local class not compatible: " +
						"stream classdesc externalizationVersionUID="
						+ version + " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
		}

		return readOldVersion;
	}


	/**
	 * Reads the glyph location overrides, fetches all seven glyph images and blocks until they
	 * finish. Any load error throws WTException before the delegate factory is created.
	 */
	public IconCache() throws WTException, IOException, InterruptedException {

		iconTable = new Hashtable();
		hrefTable = new Hashtable();

		WTProperties localProperties = WTProperties.getLocalProperties();

		WORKING_GLYPH_LOC = localProperties.getProperty("wt.client.workingGlyph", WORKING_GLYPH_LOC);
		CHECK_OUT_GLYPH_LOC = localProperties.getProperty("wt.client.checkOutGlyph", CHECK_OUT_GLYPH_LOC);
		SHORTCUT_GLYPH_LOC = localProperties.getProperty("wt.client.shortCutGlyph", SHORTCUT_GLYPH_LOC);
		MASTER_GLYPH_LOC = localProperties.getProperty("wt.client.masterGlyph", MASTER_GLYPH_LOC);

		SHARED_TO_GLYPH_LOC = localProperties.getProperty("wt.client.sharedToGlyph", SHARED_TO_GLYPH_LOC);
		SHARED_FROM_GLYPH_LOC = localProperties.getProperty("wt.client.sharedFromGlyph", SHARED_FROM_GLYPH_LOC);
		CHECKED_OUT_FROM_PDM_GLYPH_LOC = localProperties.getProperty("wt.client.checkedOutFromPDMGlyph", CHECKED_OUT_FROM_PDM_GLYPH_LOC);

		WTContext context = WTContext.getContext();

		WORKING_GLYPH = context.getImage(WORKING_GLYPH_LOC);
		CHECK_OUT_GLYPH = context.getImage(CHECK_OUT_GLYPH_LOC);
		SHORTCUT_GLYPH = context.getImage(SHORTCUT_GLYPH_LOC);
		MASTER_GLYPH = context.getImage(MASTER_GLYPH_LOC);

		SHARED_TO_GLYPH = context.getImage(SHARED_TO_GLYPH_LOC);
		SHARED_FROM_GLYPH = context.getImage(SHARED_FROM_GLYPH_LOC);
		CHECKED_OUT_FROM_PDM_GLYPH = context.getImage(CHECKED_OUT_FROM_PDM_GLYPH_LOC);

		temp = new Panel();
		MediaTracker tracker = new MediaTracker(temp);
		tracker.addImage(WORKING_GLYPH, 0);
		tracker.addImage(CHECK_OUT_GLYPH, 0);
		tracker.addImage(SHORTCUT_GLYPH, 0);
		tracker.addImage(MASTER_GLYPH, 0);
		tracker.addImage(SHARED_TO_GLYPH, 0);
		tracker.addImage(SHARED_FROM_GLYPH, 0);
		tracker.addImage(CHECKED_OUT_FROM_PDM_GLYPH, 0);

		// All glyphs share tracker id 0, so this waits for the whole set. An interrupt here passes
		// out as InterruptedException.
		tracker.waitForAll();

		if(tracker.isErrorAny()) 
		{
			throw new WTException("Error loading icon glyphs");            
		}

		delegateFactory = new IconDelegateFactory();

	}

	/**
	 * Returns the main icon href at index 0, followed by at most one glyph href for the adornment.
	 * A null url_factory is replaced by a new URLFactory whose request URI is null.
	 */
	public String[] getStandardIconHREF(Class windchillClass,URLFactory url_factory, String adornment) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		// Stored in the field rather than passed down, because _getIconHREF and _getGlyphsHREF
		// read the field.
		if (url_factory != null)
			this.url_factory = url_factory;
		else
		{
			this.url_factory =  new URLFactory();
			this.url_factory.setRequestURI(null);
		}

		IconDelegate iconDelegate = delegateFactory.getIconDelegate(windchillClass);
		ArrayList pathList = _getIconHREF(iconDelegate, iconDelegate.getStandardIconSelector(), adornment);

		int size = pathList.size();
		String[] ret_pathList = new String[size];
		for (int i=0; i<size;i++)
			ret_pathList[i] = (String)pathList.get(i);
		// Cleared so the caller's factory is not held between calls.
		this.url_factory = null;
		return ret_pathList;
	}

	/**
	 * Same flow as the standard variant, but starts from the delegate's open icon selector.
	 */
	public String[] getOpenIconHREF(Class windchillClass,URLFactory url_factory, String adornment) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		if (url_factory != null)
			this.url_factory = url_factory;
		else
		{
			this.url_factory = new URLFactory();
			this.url_factory.setRequestURI(null);
		}


		IconDelegate iconDelegate = delegateFactory.getIconDelegate(windchillClass);
		ArrayList pathList = _getIconHREF(iconDelegate,iconDelegate.getOpenIconSelector(), adornment);
		int size = pathList.size();
		String[] ret_pathList = new String[size];
		for (int i=0; i<size;i++)
			ret_pathList[i] = (String)pathList.get(i);
		this.url_factory = null;
		return ret_pathList;

	}

	/**
	 * Looks up the cache with the unresolved selector's key. On a miss, _getIcon resolves the
	 * chain and caches each key. Glyphs are composited again on every call: with no adornment the
	 * cached image itself is returned, otherwise a new merged image.
	 */
	public Image getStandardIcon(WTObject busObj) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		if (DEBUG)
			System.out.println("Enter IconCache.getStandardIcon(WTObject): busObj = " + busObj.getDisplayIdentity());

		IconDelegate iconDelegate = delegateFactory.getIconDelegate(busObj);

		if (DEBUG)
			System.out.println("--- delegate = " + iconDelegate.getClass().getName());

		IconSelector selector = iconDelegate.getStandardIconSelector();
		String iconKey = selector.getIconKey();

		if (DEBUG)
			System.out.println("--- iconKey = " + iconKey + "; size of cache = " + iconTable.size());

		Image icon = (Image)iconTable.get(iconKey);
		if (icon == null)
		{
			icon = _getIcon(iconDelegate, selector, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null);
		}

		return _addGlyphs(icon, selector);
	}

	/**
	 * Same as the standard object variant, using the open selector and without debug output of the
	 * delegate.
	 */
	public Image getOpenIcon(WTObject busObj) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		IconDelegate iconDelegate = delegateFactory.getIconDelegate(busObj);
		IconSelector selector = iconDelegate.getOpenIconSelector();
		String iconKey = selector.getIconKey();

		if (DEBUG)
			System.out.println("IconCache:getOpenIcon - iconKey = " + iconKey);

		Image icon = (Image)iconTable.get(iconKey);
		if (icon == null)
			icon = _getIcon(iconDelegate, selector, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null);

		return _addGlyphs(icon, selector);
	}

	/**
	 * The containsKey test matches a null check here, because a Hashtable cannot hold null values.
	 */
	public Image getStandardIcon(Class windchillClass) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		if (DEBUG)
			System.out.println("Enter IconCache.getStandardIcon(Class): windchillClass = " + windchillClass.getName());

		IconDelegate iconDelegate = delegateFactory.getIconDelegate(windchillClass);

		if (DEBUG)
			System.out.println("--- delegate = " + iconDelegate.getClass().getName());

		IconSelector selector = iconDelegate.getStandardIconSelector();
		String iconKey = selector.getIconKey();

		if (DEBUG)
			System.out.println("--- iconKey = " + iconKey);

		Image icon; 
		if(iconTable.containsKey(iconKey))
		{
			icon = (Image)iconTable.get(iconKey);
		}        
		else
		{
			icon = _getIcon(iconDelegate, selector, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null);
		}

		return _addGlyphs(icon, selector);
	}

	public Image getOpenIcon(Class windchillClass) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		IconDelegate iconDelegate = delegateFactory.getIconDelegate(windchillClass);
		IconSelector selector = iconDelegate.getOpenIconSelector();
		String iconKey = selector.getIconKey();

		if (DEBUG)
			System.out.println("IconCache:getOpenIcon - iconKey = " + iconKey);

		Image icon = null;
		if(iconTable.containsKey(iconKey))
			icon = (Image)iconTable.get(iconKey);
		else
			icon = _getIcon(iconDelegate, selector, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null);

		return _addGlyphs(icon, selector);
	}

	/**
	 * Skips both caches and delegate resolution. The selector's own key is passed straight to
	 * getImage, so it needs to name a loadable image.
	 */
	public Image getStandardIcon(IconSelector selector) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {


		Image icon = null;

		icon = WTContext.getContext().getImage(selector.getIconKey());

		// Waits for this one image so that the pixel reads in _addGlyphs see its full size.
		MediaTracker tracker = new MediaTracker(temp);
		tracker.addImage(icon, 0);
		tracker.waitForAll();
		if(tracker.isErrorAny()) 
			throw new WTException("Error loading icon image with key " + selector);            

		return _addGlyphs(icon, selector);
	}

	/**
	 * Resolves the selector, then returns a list with the main href first and the glyph href, if
	 * any, after it. On an hrefTable miss it also caches the unloaded image under each chain key.
	 * If url_factory is null, href stays null and null goes into position 0.
	 */
	protected ArrayList _getIconHREF(IconDelegate iconDelegate, IconSelector selector, String adornment) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		Image image = null;
		IconSelector resolvedSelector = null;
		ArrayList keyVect = null;
		String href = null;

		/*
		 * _getIconSelector resolves the key hierarchy
		 * for an icon.
		 */

		Object[] selectors_keyList = _getIconSelector(iconDelegate, selector);

		// Position 0 of the array holds the resolved resource-key selector, and position 1 holds
		// the list of visited keys.
		resolvedSelector = (IconSelector)selectors_keyList[0];

		String iconKey = resolvedSelector.getIconKey();

		// The lookup uses the resolved key. For example, if key A resolves through B to resource
		// r.gif, the keys are [A, B], and A, B and r.gif all receive the href of r.gif.
		href = (String)hrefTable.get(iconKey);

		if (href == null)
		{

			WTContext wtcontext = WTContext.getContext();
			keyVect      = (ArrayList) selectors_keyList[1];

			// This image is put into iconTable without waiting on a MediaTracker, unlike in
			// _getIcon.
			image = wtcontext.getImage(resolvedSelector.getIconKey());

			// now populate the iconTable
			int size = keyVect.size();
			for(int i = 0 ; i < size ; i++ ) 
			{
				String ikey = (String)keyVect.get(i);

				if (DEBUG)
					System.out.println("IconCache: Caching for icon with key: " + ikey);

				iconTable.put(ikey, image);
				if (url_factory != null)
				{
					// The href always comes from the resolved key, so each pass of the loop gives
					// the same value.
					href = url_factory.getHREF(iconKey);

					if (DEBUG)
						System.out.println("IconCache: Caching for icon href with href: " + href);

					hrefTable.put(ikey,href);
					hrefTable.put(iconKey,href);
				}

			}

		}

		ArrayList retRAL = new ArrayList();

		if (adornment != null)
		{
			// The glyph list replaces the empty list. The main href is then inserted in front of
			// it.
			retRAL = _getGlyphsHREF(adornment);
		}

		// make sure the main icon is in the first position of the array list
		retRAL.add(0,href);

		return retRAL;

	}



	/**
	 * When the first selector is already a resource key, the list holds just that key. Otherwise
	 * it holds each non-resource key walked, but not the final resource key. The loop ends only
	 * when resolution reaches a resource key.
	 */
	protected Object[] _getIconSelector(IconDelegate iconDelegate, IconSelector selector) 
	throws WTException, IllegalAccessException, InvocationTargetException {

		Object[] selectors_keyList = new Object[2];
		ArrayList keyVect         =  new ArrayList();

		String iconKey = selector.getIconKey();

		WTContext.getContext();

		if (selector.isResourceKey())
		{
			keyVect.add(iconKey);
		} else
		{
			// collect every key along the resolution chain
			while(!selector.isResourceKey()) 
			{
				keyVect.add(selector.getIconKey());
				iconDelegate = iconDelegate.resolveSelector(selector);
				selector = iconDelegate.getStandardIconSelector();

			}
		}

		selectors_keyList[0] = selector;
		selectors_keyList[1] = keyVect;

		return selectors_keyList;
	}


	/**
	 * Convenience form that passes the no-sharing constants and no container.
	 */
	protected Image _getIcon(IconDelegate iconDelegate, IconSelector selector) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		return _getIcon(iconDelegate, selector, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null);

	}


	protected ArrayList _getGlyphsHREF(String adornment) 
	{
		// The adornment tests below compare one string for equality, so at most one branch matches
		// and the list has zero or one element.
		ArrayList retRAL = new ArrayList();

		String href = null;

		// A glyph href is resolved once and kept in hrefTable. Later calls take it from there, and
		// it is added to the result on every call.
		// An adornment other than these four gives an empty list. url_factory must be non-null,
		// which the public HREF methods guarantee.
		if (adornment.equals("workable"))
		{
			href = (String)hrefTable.get(WORKING_GLYPH_LOC);
			if (href == null)
			{
				href = url_factory.getHREF(WORKING_GLYPH_LOC);
				hrefTable.put(WORKING_GLYPH_LOC,href);
			}
			retRAL.add(href);


		}

		if (adornment.equals("shortcut"))
		{
			href = (String)hrefTable.get(SHORTCUT_GLYPH_LOC);
			if (href == null)
			{
				href = url_factory.getHREF(SHORTCUT_GLYPH_LOC);
				hrefTable.put(SHORTCUT_GLYPH_LOC,href);
			}
			retRAL.add(href);


		}

		if (adornment.equals("checked-out"))
		{
			href = (String)hrefTable.get(CHECK_OUT_GLYPH_LOC);
			if (href == null)
			{
				href = url_factory.getHREF(CHECK_OUT_GLYPH_LOC);
				hrefTable.put(CHECK_OUT_GLYPH_LOC,href);
			}
			retRAL.add(href);

		}

		if (adornment.equals("master"))
		{
			href = (String)hrefTable.get(MASTER_GLYPH_LOC);
			if (href == null)
			{
				href = url_factory.getHREF(MASTER_GLYPH_LOC);
				hrefTable.put(MASTER_GLYPH_LOC,href);
			}
			retRAL.add(href);
		}

		return retRAL;
	}


	/**
	 * Glyphs are collected in a fixed order: master, workable, shortcut, checked-out, shared_to,
	 * shared_from, checked_out_from_pdm. In a multi-glyph merge an earlier glyph wins at a pixel.
	 * For example, workable plus checked-out gives [WORKING, CHECK_OUT], and where both are
	 * visible the working glyph shows. With no adornment the icon is returned as it came in.
	 */
	protected Image _addGlyphs(Image icon, IconSelector selector) 
	throws InterruptedException {


		Vector glyphs = new Vector();

		// now decide on the glyphs to display
		if (selector.hasAdornment("master"))
			glyphs.addElement(MASTER_GLYPH);
		if(selector.hasAdornment("workable")) 
			glyphs.addElement(WORKING_GLYPH);
		if(selector.hasAdornment("shortcut")) 
			glyphs.addElement(SHORTCUT_GLYPH);
		if(selector.hasAdornment("checked-out")) 
			glyphs.addElement(CHECK_OUT_GLYPH);

		if(selector.hasAdornment("shared_to")) 
			glyphs.addElement(SHARED_TO_GLYPH);
		if(selector.hasAdornment("shared_from")) 
			glyphs.addElement(SHARED_FROM_GLYPH);

		if(selector.hasAdornment("checked_out_from_pdm")) 
			glyphs.addElement(CHECKED_OUT_FROM_PDM_GLYPH);


		// if more than one glyph, composite the picture now
		// this requires that the glyphs all have the same dimensions

		if (glyphs.size() > 1)
			icon = mergeImages(icon, glyphs);
		else if (glyphs.size() == 1)
			icon = mergeImages(icon, (Image)glyphs.firstElement());

		return icon;

	}

	/**
	 * Overlays one glyph on the icon at the icon's size. Each glyph pixel with nonzero alpha
	 * replaces the icon pixel, and every other position keeps the icon pixel. For a 16 by 16 icon,
	 * each of the three arrays holds 256 ints.
	 */
	public Image mergeImages(Image icon, Image glyph) throws InterruptedException {


		int[] icon_pixels;
		int[] glyph_pixels;
		int pixels[];

		int width = icon.getWidth(temp);
		int height = icon.getHeight(temp);

		int size = width * height;

		icon_pixels = new int[size];
		glyph_pixels = new int[size];
		pixels = new int[size];

		PixelGrabber icon_grabber = new PixelGrabber(icon, 0, 0, width, height, icon_pixels, 0, width);
		// The glyph is read at the icon's width and height from its top-left corner, so it is
		// expected to be the same size as the icon.
		PixelGrabber glyph_grabber = new PixelGrabber(glyph, 0, 0, width, height, glyph_pixels, 0, width);

		// With a caller-supplied int array, PixelGrabber delivers pixels in the default ARGB
		// model. getAlpha therefore reads the top byte of each glyph pixel.
		ColorModel colorModel = icon_grabber.getColorModel();

		icon_grabber.grabPixels();
		glyph_grabber.grabPixels();
		for(int x = 0; x <  size; x++) {
			if(colorModel.getAlpha(glyph_pixels[x]) > 0)
				pixels[x] = glyph_pixels[x];
			else
				pixels[x] = icon_pixels[x];
		}
		ImageProducer producer = new MemoryImageSource(width, height, pixels, 0, width);
		// Produces a new image every call, and this image is not cached.
		return temp.createImage(producer);
	}


	/**
	 * Overlays several glyphs. It waits on the icon and all glyphs, grabs each at the icon's size,
	 * then picks for each pixel the first glyph that is visible there. With an empty Vector the
	 * inner loop never runs and every pixel stays 0.
	 */
	public Image mergeImages(Image icon, Vector glyphs) throws InterruptedException {
		MediaTracker tracker = new MediaTracker(temp);
		tracker.addImage(icon, 0);
		for(int i=0;i<glyphs.size();i++)
			tracker.addImage((Image)glyphs.elementAt(i), 0);
		try
		{
			tracker.waitForAll();
		}
		catch (InterruptedException ex)
		{
			// An interrupt is rethrown only when the tracker also reports a load error. Otherwise
			// merging goes on with the images as they stand.
			if(tracker.isErrorAny())
				throw ex;
		}

		int[] icon_pixels;
		int[] glyph_pixels;

		int width = icon.getWidth(temp);
		int height = icon.getHeight(temp);
		Vector vGlyphPxls = new Vector();

		icon_pixels = new int[width * height];
		int pixels[] = new int[width * height];

		PixelGrabber icon_grabber = new PixelGrabber(icon, 0, 0, width, height, icon_pixels, 0, width);
		icon_grabber.grabPixels();

		for(int i = 0; i <  glyphs.size(); i++)
		{
			glyph_pixels = new int[width * height];
			PixelGrabber glyph_grabber = new PixelGrabber((Image)glyphs.elementAt(i), 0, 0, width, height, glyph_pixels, 0, width);
			glyph_grabber.grabPixels();
			vGlyphPxls.addElement(glyph_pixels);
		}

		ColorModel colorModel = icon_grabber.getColorModel();

		int[] tempGlyphPxls;
		for(int x = 0 ; x < width ; x++)
		{
			for(int y = 0 ; y < height ; y++)
			{
				// the first glyph with a visible pixel here wins, otherwise the icon pixel is kept
				for(int z = 0 ; z < vGlyphPxls.size() ; z++)
				{
					tempGlyphPxls = (int[])vGlyphPxls.elementAt(z);

					// Index y * width + x is row-major, matching the scan width of width given to
					// each PixelGrabber.
					if(colorModel.getAlpha(tempGlyphPxls[(y * width) + x]) > 0)
					{
						pixels[(y * width) + x] = tempGlyphPxls[(y * width) + x];
						break;
					}
					else
					{
						pixels[(y * width) + x] = icon_pixels[(y * width) + x];
					}
				}
			}
		}

		ImageProducer producer = new MemoryImageSource(width, height, pixels, 0, width);

		return temp.createImage(producer);
	}


	public IconCache(WTContext context) throws WTException, IOException, InterruptedException {
		// The context argument is not used. Construction is the same as the no-argument
		// constructor.
		this();
	}

	/**
	 * Resolves one step from the object's delegate before calling _getIconHREF, which resolves the
	 * rest. The chain keys cached therefore start at the resolved selector, not at the object's
	 * own key.
	 */
	public String[] getStandardIconHREF(WTObject busObj, URLFactory url_factory, String adornment) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		if (url_factory != null)
			this.url_factory = url_factory;
		else
		{
			this.url_factory = new URLFactory();
			this.url_factory.setRequestURI(null);
		}

		IconDelegate iconDelegate = delegateFactory.getIconDelegate(busObj);
		IconDelegate classDelegate = iconDelegate.resolveSelector(iconDelegate.getStandardIconSelector());
		ArrayList pathList = _getIconHREF(classDelegate, classDelegate.getStandardIconSelector(), adornment);

		int size = pathList.size();
		String[] ret_pathList = new String[size];
		for (int i=0; i<size;i++)
			ret_pathList[i] = (String)pathList.get(i);
		this.url_factory = null;
		return ret_pathList;
	}

	/**
	 * Method to get the standard icon given a business object
	 *
	 * @param busObj           - the object for use in creating the icon
	 * @param sharedFromDomain - the originating domain or user (if object is shared from another user/domain)
	 * @param sharedToDomain   - the target domain or user (if object is shared to another user/domain)
	 * @param contextContainer - the container in which the icon will be used
	 *
	 * @return Image - the standard icon
	 **/
	public Image getStandardIcon(WTObject busObj, String sharedFromDomain, String sharedToDomain, WTContainer contextContainer) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		if (DEBUG)
		{
			System.out.println("Enter IconCache.getStandardIcon(WTObject,String,String,WTContainer)");
			System.out.println("--- busObj = " + busObj.getDisplayIdentity());
			System.out.println("--- sharedFrom = " + sharedFromDomain + "; sharedTo = " + sharedToDomain);
			if (contextContainer != null)
				System.out.println("--- contextContainer = " + contextContainer.getDisplayIdentity());
			else
				System.out.println("--- contextContainer is null");
		}

		// setShareGlyphDisplay runs before the selector is taken, so the selector comes from the
		// delegate after the sharing state is set.
		IconDelegate iconDelegate = delegateFactory.getIconDelegate(busObj);

		iconDelegate.setShareGlyphDisplay(sharedFromDomain, sharedToDomain, contextContainer);

		IconSelector selector = iconDelegate.getStandardIconSelector();
		String iconKey = selector.getIconKey();

		if (DEBUG)
			System.out.println("--- iconKey = " + iconKey + "; size of cache = " + iconTable.size());

		// The cache key ignores the sharing arguments, so an image cached by one call serves later
		// calls with other sharing values. Glyphs are still added per call from this call's
		// selector.
		Image icon = (Image)iconTable.get(iconKey);
		if (icon == null)
			icon = _getIcon(iconDelegate, selector, sharedFromDomain, sharedToDomain, contextContainer);

		if (DEBUG)
		{
			Vector vAdornments = selector.getAdornments();
			for (int int_adorn = 0; int_adorn < vAdornments.size(); int_adorn++)
			{
				System.out.println("--- glyph " + int_adorn + " = " + vAdornments.elementAt(int_adorn));
			}
		}

		return _addGlyphs(icon, selector);
	}


	/**
	 * Resolves the chain, waits for the single image, and throws before caching if loading fails,
	 * so a failed image is never stored. vKey gets the starting key, or each non-resource key
	 * walked, but not the final resource key reached by resolution.
	 */
	private Image _getIcon(IconDelegate iconDelegate, IconSelector selector,
	                       String sharedFromDomain, String sharedToDomain, WTContainer contextContainer) 
	throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		Image image = null;
		MediaTracker tracker = null;
		Vector vKey = new Vector();
		IconSelector resolvedSelector = null;
		String iconKey = selector.getIconKey();

		if (DEBUG)
			System.out.println("IconCache: Searching for icon with key " + iconKey);

		WTContext wtcontext = WTContext.getContext();

		if (selector.isResourceKey())
		{
			image = wtcontext.getImage(iconKey);
			vKey.addElement(iconKey);
		} else 
		{
			// follow the selector chain until it ends in a resource key
			while(!selector.isResourceKey()) 
			{
				vKey.addElement(selector.getIconKey());

				iconDelegate = iconDelegate.resolveSelector(selector);

				// resolveSelector returns another delegate, so the share settings are applied
				// again to each new delegate before its selector is read.
				iconDelegate.setShareGlyphDisplay(sharedFromDomain, sharedToDomain, contextContainer);

				resolvedSelector = iconDelegate.getStandardIconSelector();
				selector = resolvedSelector;
			}

			image = wtcontext.getImage(selector.getIconKey());
		}

		tracker = new MediaTracker(temp);
		tracker.addImage(image, 0);
		tracker.waitForAll();
		if(tracker.isErrorAny()) 
			throw new WTException("Error loading icon image with key " + iconKey);            

		Enumeration e = vKey.elements();
		while (e.hasMoreElements())
		{
			// populate the iconTable
			String ikey = (String)e.nextElement();

			if (DEBUG)
				System.out.println("IconCache: Caching for icon with key " + ikey);

			iconTable.put(ikey, image);
		}

		return image;

	}


	// A static way to get the standard icon href of a referenced object.
	public static String getStandardIconHREF(WTReference wtr, Boolean fullyQualified) throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException {

		if (DEBUG)
			System.out.println("Enter IconCache.getStandardIconHref(WTReference, fullyQualified)");

		IconDelegate iconDelegate = null;
		Persistable persistable = wtr.getObject();
		IconDelegateFactory delegateFactory = new IconDelegateFactory();

		if ( (persistable != null) && (persistable instanceof WTObject) )
			iconDelegate = delegateFactory.getIconDelegate((WTObject)persistable);

		if (DEBUG)
			System.out.println("Leaving IconCache.getStandardIconHref(WTReference, fullyQualified)");

		return getIconResource(iconDelegate, fullyQualified);
	}

	// Returns the href of the delegate's standard icon, resolving the selector once if needed.
	public static String getIconResource( IconDelegate iconDelegate, Boolean fullyQualified) throws WTException, PropertyVetoException, IllegalAccessException, InvocationTargetException {

		String			href = null;
		URLFactory 		urlf;	

		if (iconDelegate != null)
		{
			// The factory is fetched only when there is a delegate to resolve.
			urlf = getURLFactory();

			IconSelector selector = iconDelegate.getStandardIconSelector();

			// The selector is resolved until it is a resource key, as in _getIconSelector.
			while (!selector.isResourceKey() )
			{
				iconDelegate = iconDelegate.resolveSelector(selector);
				selector = iconDelegate.getStandardIconSelector();
			}
			href = urlf.getHREF(selector.getIconKey(), fullyQualified.booleanValue() );
		}

		if ( DEBUG )
			System.out.println("IconCache.getIconResource is about to return a resource of: " + href);

		return href;
	}

	// Uses the URLFactory of the method context, or a new one outside the method server.
	protected static URLFactory getURLFactory() throws WTException {

		URLFactory      urlf;
		MethodContext   context = null;
		try 
		{
			context = MethodContext.getContext();
			// The first factory made in a method context is stored there under "URLFactory", so
			// later calls in the same context reuse it. Outside one, a new factory is created each
			// call and is not stored.
			urlf = (URLFactory)context.get("URLFactory");
			if(urlf == null) 
			{
				urlf = new URLFactory();
				context.put("URLFactory", urlf);
			}
		} 
		catch(MethodServerException e) 
		{
			urlf = new URLFactory();
		}

		return urlf;
	}
}
