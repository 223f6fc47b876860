package wt.clients.util;

import java.beans.PropertyVetoException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import symantec.itools.awt.MultiList;
import wt.util.WTContext;

public class WTMultiList extends MultiList {

   private final Hashtable cells = new Hashtable();
   private String[] relativeColumnWidths = new String[0];
   protected int minColumnWidth = 1;

   public WTMultiList() {
      super();
   }

   public synchronized void addWTCellImpl( int row, int column, WTCell cell ) {
      if( column == 0 )
         cells.put( new Integer( row ), cell );
      addTextCell( row, column, cell.getText() );
   }

   public synchronized WTCell getWTCell( int row ) {
      return (WTCell)cells.get( new Integer( row ) );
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
      int rows = getNumberOfRows();
      cells.remove( new Integer( row ) );
      for( int i = row + 1; i < rows; i++ ) {
         Object cell = cells.remove( new Integer( i ) );
         if( cell != null )
            cells.put( new Integer( i - 1 ), cell );
      }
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

   public synchronized void clear() {
      cells.clear();
      super.clear();
   }
}
