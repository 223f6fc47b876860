/*
 * Serializes objects into Part 21 entity text of the form id=TAG(values); and appends it to an
 * in-memory buffer, then sends the unwritten tail to a Writer or a FileChannel. format(Object,
 * Class) collects first-level objects of the root type through reflective getters and formats each
 * one. It then drains any objects that the converter reported while printing attribute values.
 * Objects whose class name matches a configured property are deferred into a static map keyed by
 * the context's string; formatFinalizeObjectSet formats them later and drops the map entry.
 * formatObject skips any object whose id the generator already reports as existing, and
 * writtenLength lets repeated passes send only new text.
 */
package wt.ixb.part21.formatter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBElement;

import org.apache.log4j.Logger;

import wt.ixb.part21.schema.ComplexEntity;
import wt.ixb.part21.util.ClassUtilities;
import wt.ixb.part21.util.Part21Constants;
import wt.ixb.part21.util.Part21Properties;
import wt.ixb.part21.util.Part21Util;
import wt.ixb.text.schema.DataTypeConverter;
import wt.util.WTException;

public class Part21Formatter implements Part21Constants {

	private ObjectIdGenerator idGen;
	/**
	 * Objects to format in the current pass; emptied at the end of each pass.
	 */
	private Set<Object> parseObjects; // active set of objects
	/**
	 * Objects referenced from attribute values, collected by getStringValue and formatted after
	 * parseObjects.
	 */
	private Set<Object> incrementalObjects;
	private int initialBuilderCapacity = 100;
	private Class<Object> rootType;
	private static Logger logger = Logger.getLogger(Part21Formatter.class);
	private DataTypeConverter converter;
	private Writer writer;
	private FileChannel channel;

	private StringBuilder result;

	// Length of the leading part of result that has already been written out.
	private int writtenLength;

	private HashSet<Object> finalizeObjectSet;

	private Object context;

	/**
	 * Static, so it is shared by every formatter instance and keyed by context.toString(). Entries
	 * stay until formatFinalizeObjectSet runs for the same context.
	 */
	private static HashMap<String, HashSet<Object>> finalizeObjectContextMap = new HashMap<>();

	public Part21Formatter(DataTypeConverter converter, Writer writer, Object context) {
		initialize(converter, context);
		this.writer = writer;
	}

	public Part21Formatter(DataTypeConverter converter, FileChannel channel, Object context) {
		initialize(converter, context);
		this.channel = channel;
	}

	private void initialize(DataTypeConverter converter, Object context) {
		idGen = ObjectIdGenerator.getIdGenerator(initialBuilderCapacity, context);
		this.context = context;
		parseObjects = new HashSet<>(initialBuilderCapacity);
		incrementalObjects = new HashSet<>();
		result = new StringBuilder();
		this.converter = converter;
	}

	public String getResult() {
		return result.toString();
	}

	/**
	 * rootType must be set before populateParseObjects, which reads it to decide what counts as an
	 * entity. Each checked reflection or I/O failure is logged and rethrown as WTException.
	 */
	public void format(Object object, Class rootType) throws WTException {
		this.rootType = rootType;

		long startTime = System.currentTimeMillis();
		if (logger.isInfoEnabled()) {
			logger.info("Part21 Format starts at " + new Date().toString());
		}

		try {
			populateParseObjects(object);
			if (logger.isInfoEnabled()) {
				logger.info("Formatting " + parseObjects.size() + " objects");
			}
			format();
		}

		catch (IllegalArgumentException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		catch (IllegalAccessException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		catch (InvocationTargetException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		catch (SecurityException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		catch (NoSuchMethodException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		catch (NoSuchFieldException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		catch (IOException e) {
			logger.error(e.getLocalizedMessage());
			throw new WTException(e);
		}

		finally {
			if (logger.isInfoEnabled()) {
				long endTime = System.currentTimeMillis();
				logger.info("Part21 Formatter ends at " + new Date().toString());
				logger.info("Formatting Completed in " + (endTime - startTime) + " milli seconds");
			}
		}
	}

	public void formatFinalizeObjectSet(Class rootType) throws WTException {

		this.rootType = rootType;
		HashSet objects = finalizeObjectContextMap.get(context.toString());

		// Writes nothing when this context has no deferred objects. The finally block drops the
		// entry even if formatting fails, so those objects are not kept for a later call.
		if (null != objects && !objects.isEmpty()) {
			parseObjects.addAll(objects);

			try {
				format();
			}

			catch (SecurityException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			catch (IllegalArgumentException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			catch (NoSuchMethodException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			catch (IllegalAccessException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			catch (InvocationTargetException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			catch (NoSuchFieldException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			catch (IOException e) {
				logger.error(e.getLocalizedMessage());
				throw new WTException(e);
			}

			finally {
				finalizeObjectContextMap.remove(context.toString());
			}
		}
	}

	// get all first level objects, except object that need to be added finalize
	// objects set
	// excluded from parse object set
	@SuppressWarnings("unchecked")

	private void populateParseObjects(Object object)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The top-level object itself is only included when it is an instance of rootType.
		if (rootType.isInstance(object))
			parseObjects.add(object);

		// Looks one level deep only. A getter value of rootType is added directly, and a
		// collection is scanned for rootType elements or JAXBElement-wrapped ones. Deeper values
		// are reached later through the converter and incrementalObjects.
		for (Method method : ClassUtilities.getGetterMethods(object.getClass())) {

			Object value = method.invoke(object);

			if (value != null) {
				if (rootType.isInstance(value)) {
					parseObjects.add(value);
					continue;
				} else if (ClassUtilities.isCollection(method.getReturnType())) {

					for (Object collectionObject : (Collection) value) {
						if (collectionObject != null && rootType.isInstance(collectionObject))
							parseObjects.add(collectionObject);

						else if (collectionObject != null && JAXBElement.class.isInstance(collectionObject)) {
							Object content = ((JAXBElement) collectionObject).getValue();
							if (rootType.isInstance(content)) {
								String limitObject = Part21Properties
										.getProperty("wt.ixb.schema.part21.finalizeObjectFormatter");
								// Compares against the full class name, ignoring case. A matching
								// wrapped object is deferred instead of formatted in this pass.
								if (content.getClass().getName().equalsIgnoreCase(limitObject))
									addObjectToFinalizeSet(content);
								else
									parseObjects.add(content);
							}
						}
					}
				}
			}
		}
	}

	private void addObjectToFinalizeSet(Object collectionObject) {
		// Assigns the instance field as a side effect. The set for a context is created when its
		// first object is deferred.
		if ((finalizeObjectSet = finalizeObjectContextMap.get(context.toString())) != null)
			finalizeObjectSet.add(collectionObject);
		else {
			finalizeObjectSet = new HashSet<>();
			finalizeObjectSet.add(collectionObject);
			finalizeObjectContextMap.put(context.toString(), finalizeObjectSet);
		}
	}

	private void format() throws SecurityException, IllegalArgumentException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, WTException, NoSuchFieldException, IOException {

		try {
			for (Object obj : parseObjects) {
				String res = formatObject(obj);
				// A null result means the id was already emitted, so nothing is appended.
				if (res != null)
					result.append(res);
			}

			// Drops referenced objects that were already formatted as first-level objects in this
			// pass.
			incrementalObjects.removeAll(parseObjects);
			parseObjects.clear();

			// Formatting one object can add more objects to incrementalObjects, so the loop runs
			// until no new references appear. Already-emitted ones return null through the id
			// check.
			while (!incrementalObjects.isEmpty()) {
				Object obj = incrementalObjects.iterator().next();
				String res = formatObject(obj);
				if (res != null)
					result.append(res);
				incrementalObjects.remove(obj);
			}

			// The part of the result not yet written goes to the writer when one was given,
			// otherwise to the channel.
			if (this.writer != null) {
				// Example: if 500 characters were written earlier and the buffer now holds 800,
				// only the last 300 go out, and writtenLength becomes 800.
				this.writer.append(result.substring(writtenLength));
			} else {
				Part21Util.writeToChannel(result.substring(writtenLength), channel, context);
			}
			writtenLength = result.length();

		}

		finally {
			if (logger.isInfoEnabled()) {
				logger.info("Formatter Completed :: Number of objects left " + parseObjects.size());
			}
		}
	}

	private String formatObject(Object object)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, WTException, NoSuchFieldException {
		if (logger.isDebugEnabled()) {
			logger.debug("Formatting object " + object);
		}
		String id = idGen.getId(object);

		// An existing id ends formatting here, before anything is built, so an object shared by
		// several parents appears once.
		if (idGen.isIdExists(id))
			return null;

		idGen.updateId(id);

		StringBuilder sb = new StringBuilder(initialBuilderCapacity);

		sb.append("\n");
		Class objectClass = object.getClass();

		if (Part21Util.isComplexEntity(objectClass)) {
			return formatComplexEntity((ComplexEntity) object, rootType);
		} else {
			// Produces lines shaped like a newline, then id=TAG(v1,v2);, with the tag upper-cased
			// from the class's XML tag name.
			sb.append(id + "=");
			sb.append(ClassUtilities.getXmlTagName(objectClass).toUpperCase());

			if (logger.isDebugEnabled())
				logger.debug("Parsing " + objectClass.getName());

			sb.append("(");
			// The order of this attribute list fixes the position of each value in the parameter
			// list.
			List<AttributeInfo> list = Part21Util.getAttributeInfo(objectClass, rootType);
			String delim = "";

			for (AttributeInfo ainfo : list) {
				sb.append(delim);
				delim = ",";
				Method getter = ClassUtilities.getMethod(objectClass, ClassUtilities.getGetter(ainfo.getAttribute()));
				sb.append(getStringValue(getter.invoke(object), getter.getReturnType(), ainfo.isOptional()));
			}

			sb.append(");");

			if (logger.isDebugEnabled())
				logger.debug("Fomatted value " + sb.toString());
		}
		return sb.toString();
	}

	/**
	 * Writes a single id followed by each member's tag and attribute values, joined by spaces, for
	 * example id=(A(x) B(y,z) );. An invalid entity raises IllegalArgumentException, which the
	 * public methods turn into WTException.
	 */
	private String formatComplexEntity(ComplexEntity ce, Class<Object> rootType)
			throws WTException, SecurityException, NoSuchFieldException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		StringBuilder sb = new StringBuilder(initialBuilderCapacity);
		sb.append("\n");

		if (ce.isValid()) {
			String id = idGen.getId(ce);

			if (idGen.isIdExists(ce)) {
				return null;
			}

			idGen.updateId(id);
			// Runs before this entity is appended, so earlier standalone definitions of its
			// members are deleted from the buffer and replaced by the combined entry.
			resolveComplexEntity(ce);

			sb.append(id);
			sb.append("=");

			sb.append("(");

			for (Object object : ce.getObjects()) {
				Class objectClass = object.getClass();
				sb.append(ClassUtilities.getXmlTagName(objectClass).toUpperCase());
				sb.append("(");

				// Member attributes are looked up against Object.class rather than rootType.
				List<AttributeInfo> list = Part21Util.getAttributeInfo(objectClass, Object.class);
				String delim = "";

				for (AttributeInfo ainfo : list) {
					sb.append(delim);
					delim = ",";
					Method getter = ClassUtilities.getMethod(objectClass, ClassUtilities.getGetter(ainfo.getAttribute()));
					sb.append(getStringValue(getter.invoke(object), getter.getReturnType(), ainfo.isOptional()));
				}
				sb.append(")");
				sb.append(" ");
			}

			sb.append(");");
		}

		else {
			throw new IllegalArgumentException(
					"Not a valid complex entity: Either it is empty or it contains single object in it");
		}
		return sb.toString();
	}

	private void resolveComplexEntity(ComplexEntity ce) {
		Collection<String> ids = ce.getObjectIds();

		if (logger.isDebugEnabled())
			logger.debug("Resolving complex entities: Ids to remove=" + ids);

		for (String id : ids) { // remove previous definition of the object
			String tmp = result.toString();
			String searchStr = id + "=";

			if (tmp.contains(searchStr)) {
				// The deleted span runs from the first "id=" up to and including the next newline,
				// or to the end of the buffer for the last entry.
				int start = tmp.indexOf(searchStr);
				int end = tmp.indexOf("\n", start) + 1;
				// last definition has no trailing newline
				if (end == 0)
					end = tmp.length();
				// Keeps writtenLength on the same text after the deletion. Example: with
				// writtenLength 100 and a span of 80..120, it subtracts min(120,100)-80 = 20 and
				// becomes 80; a span of 40..60 also subtracts 20.
				if (start < writtenLength)
					writtenLength -= Math.min(end, writtenLength) - start;
				result.delete(start, end);
			}
		}
	}

	private String getStringValue(Object value, Class returnType, Boolean optionalField)
			throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, WTException, NoSuchFieldException {
		// A missing value prints as $ when the attribute is optional and as '' otherwise.
		if (value == null) {
			if (optionalField)
				return "$";
			else
				return "''";
		}

		if (logger.isDebugEnabled())
			logger.debug("getString Value for Part 21 format Object=" + value + " returnType=" + returnType
					+ " optional " + optionalField);

		HashSet incObjects = new HashSet();
		// The converter may put referenced objects into incObjects; these are queued for the drain
		// loop in format.
		String tmp = converter.printObject(value, returnType, incObjects, idGen, rootType);
		incrementalObjects.addAll(incObjects);
		return tmp;
	}
}
