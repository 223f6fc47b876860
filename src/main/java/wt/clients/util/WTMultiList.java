package wt.clients.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import symantec.itools.awt.MultiList;
import wt.clients.beans.query.WTSchema;
import wt.util.WTContext;

public class WTMultiList extends MultiList implements ItemListener {

   protected final Cells cells = new Cells();
   private String[] relativeColumnWidths = new String[0];
   protected int minColumnWidth = 1;

   public WTMultiList() {
      super();
   }

   public WTMultiList( int columns, boolean multipleMode ) {
      super();
      try {
         setNumberOfCols( columns );
         setMultipleMode( multipleMode );
      } catch( PropertyVetoException e ) {
         e.printStackTrace();
      }
   }

   public void setSchema( WTSchema schema ) {
      try {
         setNumberOfCols( schema.totalHeadings() );
         for( int i = 0; i < schema.totalHeadings(); i++ )
            setHeading( schema.getHeadingName( i ), i );
      } catch( PropertyVetoException e ) {
         e.printStackTrace();
      }
   }

   public void addWTCellImpl( int row, int column, WTCell cell ) {
      addCellImpl( row, column, cell );
   }

   protected synchronized void addCellImpl( int row, int column, WTCell cell ) {
      cells.put( row, column, cell );
      addCell( row, column, cell.getText(), cell.getImage() );
   }

   public synchronized WTCell getWTCell( int row ) {
      return (WTCell)cells.elementAt( row, 0 );
   }

   public Object getObject( int row ) {
      WTCell cell = getWTCell( row );
      return cell == null ? null : cell.getObject();
   }

   public Object getSelectedObject() {
      int row = getSelectedRow();
      return row < 0 ? null : getObject( row );
   }

   public synchronized void removeRow( int row ) {
      cells.removeRow( row );
      super.removeRow( row );
   }

   public void setRelativeColumnWidths( String[] widths ) throws PropertyVetoException {
      relativeColumnWidths = (String[])widths.clone();
      redrawColumns();
   }

   public String[] getRelativeColumnWidths() {
      return (String[])relativeColumnWidths.clone();
   }

   public void redrawColumns() throws PropertyVetoException {
      int sum = 0;
      for( int i = 0; i < relativeColumnWidths.length; i++ )
         sum += Integer.parseInt( relativeColumnWidths[i].trim() );
      if( sum == 0 )
         return;
      double factor = Math.max( getSize().width / (double)sum, minColumnWidth );
      String[] sizes = new String[relativeColumnWidths.length];
      for( int i = 0; i < sizes.length; i++ )
         sizes[i] = String.valueOf( (int)(factor * Integer.parseInt( relativeColumnWidths[i].trim() ) + .5) );
      setColumnSizes( sizes );
   }

   public synchronized void sort() {
      int rows = getNumberOfRows();
      int columns = getNumberOfCols();
      List<Object[]> content = new ArrayList<Object[]>();
      for( int row = 0; row < rows; row++ ) {
         String[] texts = new String[columns];
         for( int column = 0; column < columns; column++ )
            texts[column] = getCellText( row, column );
         content.add( new Object[] { texts, getWTCell( row ) } );
      }
      Collator collator = Collator.getInstance( WTContext.getContext().getLocale() );
      content.sort( ( a, b ) -> collator.compare( ((String[])a[0])[0], ((String[])b[0])[0] ) );
      clear();
      for( int row = 0; row < rows; row++ ) {
         String[] texts = (String[])content.get( row )[0];
         WTCell cell = (WTCell)content.get( row )[1];
         for( int column = 0; column < columns; column++ ) {
            if( column == 0 && cell != null )
               addWTCellImpl( row, 0, cell );
            else
               addTextCell( row, column, texts[column] );
         }
      }
   }

   public void itemStateChanged( ItemEvent event ) {
   }

   public synchronized void clear() {
      cells.clear();
      super.clear();
   }

   protected static class Cells {

      private final Hashtable<Integer, Hashtable<Integer, WTCell>> rows = new Hashtable<Integer, Hashtable<Integer, WTCell>>();

      public synchronized Object elementAt( int row, int column ) {
         Hashtable<Integer, WTCell> columns = rows.get( row );
         return columns == null ? null : columns.get( column );
      }

      synchronized void put( int row, int column, WTCell cell ) {
         rows.computeIfAbsent( row, r -> new Hashtable<Integer, WTCell>() ).put( column, cell );
      }

      synchronized void removeRow( int row ) {
         Hashtable<Integer, Hashtable<Integer, WTCell>> shifted = new Hashtable<Integer, Hashtable<Integer, WTCell>>();
         for( Integer r : rows.keySet() )
            if( r.intValue() != row )
               shifted.put( r.intValue() > row ? r.intValue() - 1 : r.intValue(), rows.get( r ) );
         rows.clear();
         rows.putAll( shifted );
      }

      synchronized void clear() {
         rows.clear();
      }
   }
}
