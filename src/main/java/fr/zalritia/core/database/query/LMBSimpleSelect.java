/*
 * Builds an SQLite SELECT string for a model class. Every constructor funnels into the
 * seven-argument one, which only stores the clauses. The SQL is built when toSqliteRequest runs,
 * whether called directly or through toString. It creates a fresh model instance to read the table
 * name, key column and extra selects. It then emits the column list, a GROUP_CONCAT for each extra
 * column, FROM, a LEFT JOIN for each extra select, then WHERE, GROUP BY, ORDER BY and LIMIT, in
 * that order. WhereStatment renders one condition, and one constructor joins several of them into
 * the where clause.
 */
package fr.zalritia.core.database.query;

import android.database.DatabaseUtils;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.extras.LMBExtraSelect;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LMBSimpleSelect<T extends LMBMetaModel> extends LMBQuery{
	private Class<? extends LMBMetaModel> meta;
	private String selectClause;
	private String whereClause;
	private int page;
	private String orderByClause;
	private String havingClause;
	private int limit;
	private String[] cols;

	/**
	 * Row count per page, used only when a page is set and limit is 0; it is static and public, so
	 * changing it affects every later request.
	 */
	public static int LIMIT_BY_REQUEST = 30;

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta) {
		// A page of -1 means no paging, so no LIMIT is emitted unless a limit is given.
		this(meta, -1);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, int page) {
		this(meta, null, page);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, int limit, String where){
		// The empty orderBy and groupBy strings count as absent, because isNotBlank treats them
		// like null.
		this(meta, where, -1, "", "", limit);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where, int page) {
		this(meta, where, page, null, null, 0);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where) {
		this(meta, where, -1);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, WhereStatment... whereStatments){
		// Each statement contributes its toString, with no parentheses added, e.g. "qty>=5 AND ref
		// IS NULL"; an empty array joins to "", which emits no WHERE.
		this(meta, StringUtils.join(whereStatments, " AND "), -1);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where, String orderBy) {
		this(meta, where, -1, orderBy, null, 0);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where, int page, String orderBy) {
		this(meta, where, page, orderBy, null, 0);
	}

	/**
	 * The arguments are read as select, where, page and orderBy, the order in which
	 * LMBPagingListAdapter passes them.
	 */
	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where, String orderBy, int limit, String groupBy) {
		this(meta, where, orderBy, limit, groupBy, null, 0);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where, String orderBy, String groupBy) {
		this(meta, where, -1, orderBy, groupBy, 0);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String where, int page, String orderBy, String groupBy, int limit) {
		// An empty select makes toSqliteRequest build the column list itself; a null select would
		// throw when isEmpty is called on it.
		this(meta, "", where, page, orderBy, groupBy, limit);
	}

	public LMBSimpleSelect(Class<? extends LMBMetaModel> meta, String select, String where, int page, String orderBy, String groupBy, int limit) {
		this.meta = meta;
		this.selectClause = select;
		this.page = page;
		this.whereClause = where;
		this.orderByClause = orderBy;
		// The groupBy argument is kept here and emitted as the GROUP BY clause, after the key
		// grouping of extra selects when there are some.
		this.havingClause = groupBy;
		this.limit = limit;
	}

	@Override
	public String toString() {
		return toSqliteRequest();

	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public LMBSimpleSelect setColsToSelect(String... cols){
		// The columns are used only while the select clause is empty, and each one is qualified
		// with the model's table.
		this.cols = cols;
		return this;
	}

	public LMBSimpleSelect setOrderByClause(String orderByClause){
		this.orderByClause = orderByClause;
		return this;
	}

	public Class<? extends LMBMetaModel> getMetaModelClass(){
		return meta;
	}

	public <T extends LMBMetaModel> String toSqliteRequest() {
		// Reads the fields at call time, so setters affect the next call; returns null when the
		// model class cannot be instantiated.
		return toSqliteRequest(meta, selectClause, cols, whereClause, page, orderByClause, havingClause, limit);
	}

	public static <T extends LMBMetaModel> String toSqliteRequest(Class<T> meta, String where, int page, String orderBy, String groupBy, int limit) {
		return toSqliteRequest(meta, "", null, where, page, orderBy, groupBy, limit);
	}

	public static <T extends LMBMetaModel> String toSqliteRequest(Class<T> metaClass, String select, String[] cols, String where, int page, String orderBy, String groupBy, int limit) {
	    T meta = LMBQuery.instantiate(metaClass);
	    if (meta == null){
	        return null;
        }

		StringBuilder request = new StringBuilder();

        List<LMBExtraSelect> extraSelects = meta.getExtraSelects();

        if(select.isEmpty()) {
            if (cols == null || cols.length == 0) {
                // With cols {"id","name"} on table "article" the next branch yields "SELECT
                // article.id, article.name".
                request.append("SELECT " + meta.getSQLTable() + ".* ");
            } else {
                request.append("SELECT");
                for (int i = 0; i < cols.length; i++) {
                    request.append(" " + meta.getSQLTable() + "." + cols[i]);
                    if (i < cols.length - 1) {
                        request.append(",");
                    }
                }
            }
        }else{
            // A custom select is appended verbatim, so it must carry the SELECT keyword itself.
            request.append(select);
        }

        int extraSelectsLen = extraSelects.size();
        for (int i=0; i<extraSelectsLen; i++) {
            LMBExtraSelect extraSelect = extraSelects.get(i);
            int extraColumnsSize = extraSelect.columnNames.length;
            for (int j = 0; j< extraColumnsSize; j++) {
                String columnName = extraSelect.columnNames[j];
                // A column "label" of table "tag" adds ", GROUP_CONCAT(tag.label) AS labels"; the
                // grouping added further down collapses these values into one row per key.
                request.append(", GROUP_CONCAT(" + extraSelect.table + "." + columnName + ") AS " + columnName + "s");
            }
        }

        // The test is case-sensitive and needs the spaces, so a custom select containing " FROM "
        // supplies its own FROM.
        if(!select.contains(" FROM ")) {
            request.append(" FROM " + meta.getSQLTable());
        }

        for(int i=0;i<extraSelectsLen; i++) {
            LMBExtraSelect extraSelect = extraSelects.get(i);
            // When needSQLTable is false, sourceKeyName is used as written; otherwise it is
            // qualified with the main table.
            if(!extraSelect.needSQLTable){
                request.append(" LEFT JOIN " + extraSelect.table + " ON " + extraSelect.sourceKeyName + "=" + extraSelect.table+"."+extraSelect.targetKeyName+" ");
            }else{
                request.append(" LEFT JOIN " + extraSelect.table + " ON " + meta.getSQLTable() + "."+extraSelect.sourceKeyName + "=" + extraSelect.table+"."+extraSelect.targetKeyName+" ");
            }
        }
		if (StringUtils.isNotBlank(where)){
			request.append(" WHERE " + where);
		}
		if(extraSelectsLen > 0){
			request.append(" GROUP BY " + meta.getSQLTable() + "." + meta.getKeyName() + " ");
		}
		if(StringUtils.isNotBlank(groupBy)){
			// A caller's grouping follows the key grouping after a comma, or opens GROUP BY when
			// there are no extra selects.
			request.append((extraSelectsLen > 0 ? ", " : " GROUP BY ") + groupBy);
		}
		if(StringUtils.isNotBlank(orderBy)){
			request.append(" ORDER BY "+orderBy+" ");
		}
		// Pages are 1-based: page 3 with limit 0 gives numb 30 and start 60, so " LIMIT 60,30".
		if (page != -1) {

			int numb = LIMIT_BY_REQUEST;
			if(limit != 0){
				numb = limit;
			}
			int start = (page - 1) * numb;

			request.append(" LIMIT " + start + "," + numb);
		}else if(limit != 0){
			// Without paging, a non-zero limit caps the row count from the first row.
			request.append(" LIMIT " + limit);
		}
		return request.toString();
	}

	/**
	 * The SQL text is fixed in the constructor, so later changes to key or value don't change
	 * toString.
	 */
	public static class WhereStatment {

		public enum TYPE{
			EQUALS("="), NOT_EQUALS("<>"), GREATER(">"), GREATER_OR_EQUALS(">="), LESS("<"), LESS_OR_EQUALS("<="), IN("IN");

			public String type;

			TYPE(String s) {
				type = s;
			}

			@Override
			public String toString() {
				return type;
			}
		}
		public String key;
		public Object value;
		private String stringStatment;

		public WhereStatment(String key, Object value, TYPE equals) {
			this.key = key;
			this.value = value;
			// Null is written as the bare NULL literal, compared with IS or IS NOT. Strings are
			// escaped and quoted; other values use their toString.
			Object cValue = value;
			Object operator = equals;
			if(value == null){
				cValue = "NULL";
				if(equals == TYPE.EQUALS || equals == TYPE.NOT_EQUALS){
					operator = equals == TYPE.EQUALS ? " IS " : " IS NOT ";
				}
			}
			if(value instanceof String){
				cValue = DatabaseUtils.sqlEscapeString(String.valueOf(cValue));
			}
			// No spaces are added around symbolic operators: key "name", String value "it's" and
			// EQUALS give "name='it''s'", and a null value with GREATER gives "name>NULL".
			stringStatment = key + operator + cValue;
		}

		@Override
		public String toString() {
			return stringStatment;
		}
	}
}
