/*
 * Chooses the Solr field names searched for translated keywords: for the root locale, one master
 * field per source locale; for any other client locale, a single translation field.
 */
package wt.indexsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wt.util.WTException;

public class TranslationKeywordQueryBuilder extends AbstractTranslationKeywordQueryBuilder

{
   public TranslationKeywordQueryBuilder( Locale locale )
   {
      super( locale );
   }

   @Override
   protected List<String> getKeywordFields() throws WTException
   {
      List<String> keywordFields = new ArrayList<>();
      if ( Locale.ROOT.equals( clientLocale ) )
      {
         List<Locale> sourceLocaleList = getSourceLocaleList();
         if ( sourceLocaleList != null )
         {
            for ( Locale sourceLocale : sourceLocaleList )
            {
               keywordFields.add( getKeywordsMasterFieldName( sourceLocale ) );
            }
         }
      }
      else
      {
         keywordFields.add( getKeywordsTranslationField( getClientLocale() ) );
      }
      return keywordFields;
   }

   protected String getKeywordsMasterFieldName( Locale sourceLocale )
   {
      // A source locale with tag "de-DE" gives "translated_master_de-DE".
      return "translated_master_" + sourceLocale.toLanguageTag();
   }

   protected String getKeywordsTranslationField( Locale clientLocale )
   {
      // A client locale with tag "fr" gives "translated_fr".
      return "translated_" + clientLocale.toLanguageTag();
   }
}
