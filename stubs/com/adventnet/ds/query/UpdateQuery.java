/* Replacement for the persistence framework's UpdateQuery: an UPDATE on one table, run by DataAccess.update. */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);

    /** The statement as SQL; adds its parameter values, in order, to params (used by DataAccess). */
    String toSQL(List<Object> params);
}
