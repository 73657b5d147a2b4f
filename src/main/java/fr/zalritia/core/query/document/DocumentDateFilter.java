/*
 * Builds a date-range filter from a document class alone: one instance of the class is created to
 * read its SQL table and date column, and both go to DateFilter along with the dates and the
 * wholeDays flag.
 */
package fr.zalritia.core.query.document;

import fr.zalritia.core.database.query.LMBQuery;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.query.DateFilter;

import java.util.Date;

/**
 * Documents of a kind whose date (their getDatefield) falls between two dates.
 */
public class DocumentDateFilter extends DateFilter {

    /**
     * Java requires super(...) to come first, so the instance is made here and passed on to the
     * private constructor, which reads two values from it.
     */
    public DocumentDateFilter(Class<? extends LMDocument> documentClass, Date from, Date to, boolean wholeDays) {
        this(LMBQuery.instantiate(documentClass), from, to, wholeDays);
    }

    private DocumentDateFilter(LMDocument document, Date from, Date to, boolean wholeDays) {
        super(document.getSQLTable(), document.getDatefield(), from, to, wholeDays);
    }
}
