package wt.ixb.schema.ixbmapping.util.id;

import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

/**
 * Class to get the right ID generator for a given export report. Takes care of reusing the same generator during an entire report.
 */
public class ObjectIDGenerator {

	/**
	 * Errors from generator creation are only logged here; callers receive null.
	 */
	private static Logger logger = Logger.getLogger(ObjectIDGenerator.class);
	
	/**
	 * Returns a new or existing instance of ID generator.<br>
	 * In case it should be reused, put it in ContextData.
	 * @param namingStrategy format type name that selects the generator
	 * @param obj - for custom params
	 * @return the ID generator, or null on error
	 */
	public static IdGenerator getIDGenerator(String namingStrategy, Object obj){
		IdGenerator idGen =null;
		Exporter exp = null;
		
		try {
			// An instanceof check already rejects null, so obj != null is redundant but harmless.
			if(obj != null && obj instanceof Exporter){
				exp = (Exporter)obj;
				HashMap customParams = exp.getContextData().getCustomParams();
				if(customParams != null){
					// A generator stored earlier in this export is reused so IDs stay consistent
					// across the whole report.
					idGen = (IdGenerator)customParams.get("ID_GENERATOR");
				}
			}
			if(idGen==null){
				// Reaching here means no stored generator was found, so the synchronized path
				// creates and stores one.
				idGen =newInstance(namingStrategy,obj);
			}
		} catch (WTException e) {
			logger.error(e.getMessage());
		}
		return idGen;
	}
	
	/**
	 * A synchronized instance of an Id generator.
	 * <p> We do not reuse the same instance here. Instead we put it on customParams of <code>obj </code> which will be reused in the same report export.
	 * It may not be the best way to do it but 
	 * we don't have any where to store these generator states if we don't use customParams. Hence this synchronized methods
	 * is called only when there is no reusable non synchronized object available.
	 * @param namingStrategy format type name that selects the generator
	 * @param obj exporter whose custom params hold the generator
	 * @return the ID generator, or null on error
	 */
	private synchronized static IdGenerator newInstance(String namingStrategy, Object obj){
	    IdGenerator idGen = null;
		Exporter exp = null;
	    HashMap customParams = null;
	    
	    try {
			// Without an exporter there is nowhere to store the generator, so a fresh unshared one
			// is returned.
			if(obj == null) {
				return newInstance(namingStrategy);
			}		
			
			if(obj instanceof Exporter){
				exp = (Exporter)obj;
				customParams = exp.getContextData().getCustomParams();
				// Custom params are created on demand so the generator can be kept for later
				// calls.
				if(customParams == null){
					customParams = new HashMap();
					exp.getContextData().setCustomParams(customParams);
				}

				// Rechecked under the lock so that two threads missing the unsynchronized lookup
				// do not store two different generators.
				idGen = (IdGenerator)customParams.get("ID_GENERATOR");
				if (idGen == null) {
					idGen = newInstance(namingStrategy);
					customParams.put("ID_GENERATOR", idGen);
				}
			}else{
				idGen = newInstance(namingStrategy);
			}
	    }catch (WTException e) {
			logger.error(e.getMessage());
		}

		return idGen;
	}
	
	/**
	 * Based on namingStrategy, returns a new instance of IdGenerator<br>
	 * @param namingStrategy format type name that selects the generator
	 * @return a new ID generator
	 */
	private static IdGenerator newInstance(String namingStrategy) {
		
		IdGenerator idGen = null;
		
		// Matches the format type's string form; any unrecognized name, including a null-safe
		// miss, falls to the default generator, but a null namingStrategy throws
		// NullPointerException.
		if(namingStrategy.equals(ExportImportFormatType.AP214AIM_21.toString()) || 
				namingStrategy.equals(ExportImportFormatType.AP214AIM_28.toString())){
			idGen = new STEPIDGenererator();
		}else if(namingStrategy.equals(ExportImportFormatType.PLM_FORMAT.toString())){
			idGen = new SimpleUIDGenerator();
		}else{
			idGen = new DefaultIDGenerator();
		}
		
		return idGen;
	}
}
