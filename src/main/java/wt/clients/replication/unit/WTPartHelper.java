/*
 * Static finders that query WTPart objects by their master's name or number through the
 * persistence manager and return the hits as an array. The two single-field finders match an exact
 * trimmed value. findParts builds prefix LIKE conditions from whichever of number and name are
 * given and joins them with AND. Any failure that is not a WTException is rewrapped as a
 * WTException with the same message.
 */
package wt.clients.replication.unit;

import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.part.Part;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class WTPartHelper {


	public static WTPart[] findPartByName(String partName) throws WTException {
		try {
			Vector wrappedParts = new Vector();
			QuerySpec querySpec = new QuerySpec(WTPart.class);
			// Trimming happens inside the try, so a null name ends as a WTException built from the
			// NullPointerException rather than escaping unchecked.
			partName = partName.trim();
			SearchCondition sc = new SearchCondition(WTPart.class, "master>name", "=", partName, false);
			querySpec.appendSearchCondition(sc);
			QueryResult qr = PersistenceHelper.manager.find(querySpec);
			while(qr.hasMoreElements()) {
				Part part = (Part)qr.nextElement();
				wrappedParts.addElement(part);
			}
			// Results are gathered in a Vector first because the count is unknown until the
			// QueryResult is drained. copyInto then fills an array of exactly that size, which is
			// empty when nothing matched.
			WTPart[] parts = new WTPart[wrappedParts.size()];
            wrappedParts.copyInto(parts);
            return parts;
        } catch(WTException e) {
                   throw e;
        } catch(Exception e) {
                    throw new WTException(e.getLocalizedMessage());
        }
      }

      public static WTPart[] findPartByNumber(String partNumber) throws WTException {
        try {
			Vector wrappedParts = new Vector();
            QuerySpec querySpec = new QuerySpec(WTPart.class);

            partNumber = partNumber.trim();
            // Spaces around the input are dropped before this equality match, as in the name
            // finder.
            SearchCondition sc = new SearchCondition(WTPart.class, "master>number", "=", partNumber, false);
            querySpec.appendSearchCondition(sc);
            QueryResult qr = PersistenceHelper.manager.find(querySpec);
			while(qr.hasMoreElements()) {
				Part part = (Part)qr.nextElement();
				wrappedParts.addElement(part);
			}
			WTPart[] parts = new WTPart[wrappedParts.size()];
            wrappedParts.copyInto(parts);
            return parts;
        } catch(WTException e) {
            throw e;
        } catch(Exception e) {
			throw new WTException(e.getLocalizedMessage());
        }
	}

	public static WTPart[] findParts( String partNumber, String partName )
	throws WTException {
		try {
			Vector wrappedParts = new Vector();
			QuerySpec querySpec = new QuerySpec( WTPart.class );

			partNumber = partNumber == null ? null : partNumber.trim();
			partName = partName == null ? null : partName.trim();

			boolean needAnd = false;
			// A number of ENG becomes the pattern ENG%, which matches every master number starting
			// with ENG. Null or blank input adds no condition.
			if( partNumber != null && !partNumber.equals( "" ) ) {
				querySpec.appendSearchCondition( new SearchCondition( WTPart.class, "master>number", "LIKE", partNumber + "%" ) );
				needAnd = true;
			}
			if( partName != null && !partName.equals( "" ) ) {
				// appendAnd is needed only when a number condition comes first. With neither value
				// given, the spec has no condition and every WTPart is returned.
				if( needAnd ) querySpec.appendAnd();
				SearchCondition sc = new SearchCondition( WTPart.class, "master>name", "LIKE", partName + "%", false );
				querySpec.appendSearchCondition( sc );
			}

			QueryResult qr = PersistenceHelper.manager.find( querySpec );
			while( qr.hasMoreElements() ) {
				Part part = (Part)qr.nextElement();
				wrappedParts.addElement( part );
			}
			WTPart[] parts = new WTPart[wrappedParts.size()];
            wrappedParts.copyInto( parts );
            return parts;
		} catch( WTException e ) {
			e.printStackTrace();
			// A WTException here is printed and then rethrown to the caller, as in the other finders.
			throw e;
		} catch( Exception e ) {
			throw new WTException( e.getLocalizedMessage() );
		}
	}
      /**
       * Runs a sample exact-name search for engine, prints each hit and exits with status 0.
       */
      public static void main( String args [] ) {
            WTPart[] parts = null;
            try {
                  parts = findPartByName( "engine" );
                  for( int i = 0; i < parts.length; i++ )
                        System.out.println( "found part " + parts[i].getName() + " ; " + parts[i].getNumber() + " ; " + parts[i] );
            } catch( WTException x ) {
                  x.printStackTrace();
            }
			System.exit( 0 );
      }

}
