/* Replacement for the persistence framework's SelectQuery: a SELECT on one table, run by DataAccess.get. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    /** The table whose rows the query returns (used by DataAccess). */
    String getTableName();

    /** The query as SQL; adds its parameter values, in order, to params (used by DataAccess). */
    String toSQL(List<Object> params);
}
