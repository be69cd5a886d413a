/* Replacement for the persistence framework's Criteria: column conditions (EQUAL, IN, NOT_IN) joined by AND,
   written as SQL with the values as JDBC parameters, or tested on a Row in memory. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public class Criteria {

    private final Column column;
    private final List<Object> values;
    private final int comparator;
    private final List<Criteria> terms;

    /** @param value a single value, or an array (int[], String[], Object[], ...) of values */
    public Criteria(Column column, Object value, int comparator) {
        // This stub accepts only EQUAL, IN and NOT_IN and throws on any other comparator. The
        // framework's Criteria also takes comparators such as LIKE and the greater-than and
        // less-than ones.
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.IN && comparator != QueryConstants.NOT_IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.comparator = comparator;
        this.terms = null;
        if (value != null && value.getClass().isArray()) {
            values = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values = Collections.singletonList(value);
        }
    }

    private Criteria(List<Criteria> terms) {
        this.column = null;
        this.values = null;
        this.comparator = -1;
        this.terms = terms;
    }

    public Criteria and(Criteria other) {
        List<Criteria> joined = new ArrayList<>();
        joined.add(this);
        joined.add(other);
        return new Criteria(joined);
    }

    /** Whether the row's values meet the criteria; numbers compare by value, strings case-sensitively. */
    public boolean matches(Row row) {
        if (terms != null) {
            return terms.stream().allMatch(term -> term.matches(row));
        }
        Object actual = row.get(column.getColumnName());
        if (isEquality()) {
            return values.get(0) == null ? actual == null : sameValue(actual, values.get(0));
        }
        if (actual == null) {
            return false;
        }
        boolean found = values.stream().anyMatch(value -> sameValue(actual, value));
        return comparator == QueryConstants.IN ? found : !found;
    }

    /** The criteria as a SQL condition; adds its values, in order, to params. */
    String toSQL(List<Object> params) {
        if (terms != null) {
            StringJoiner sql = new StringJoiner(" AND ");
            for (Criteria term : terms) {
                sql.add("(" + term.toSQL(params) + ")");
            }
            return sql.toString();
        }
        if (isEquality()) {
            if (values.get(0) == null) {
                return column.toSQL() + " IS NULL";
            }
            params.add(values.get(0));
            return column.toSQL() + " = ?";
        }
        if (values.isEmpty()) {
            return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
        }
        StringJoiner marks = new StringJoiner(", ", "(", ")");
        for (Object value : values) {
            marks.add("?");
            params.add(value);
        }
        return column.toSQL() + (comparator == QueryConstants.IN ? " IN " : " NOT IN ") + marks;
    }

    private boolean isEquality() {
        return comparator == QueryConstants.EQUAL && values.size() == 1;
    }

    private static boolean sameValue(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return false;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return Objects.equals(actual, expected);
    }
}
