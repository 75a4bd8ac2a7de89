// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition (property path, operator, value) with and/or parts added in place; the stand-in ORM tests it on loaded rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>(nests);
        if (includeChildren) {
            for (QFilterNest nest : nests) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row meets this filter: its own condition, then each and/or part in the order added. */
    public boolean test(DynamicObject row) {
        boolean result = testCondition(row);
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.getOp())) {
                result = result || nest.getFilter().test(row);
            } else {
                result = result && nest.getFilter().test(row);
            }
        }
        return result;
    }

    /** Whether every filter of the array holds (null entries are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testCondition(DynamicObject row) {
        if (property == null || "1".equals(property.trim())) {
            return true;
        }
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp)
                || "not like".equals(cp);
        for (Object actual : found) {
            if (matches(actual)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof Collection) {
            for (Object item : (Collection<?>) current) {
                collect(item, path, index, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (current != null && index == path.length) {
                found.add(current);
            }
            return;
        }
        DynamicObject row = (DynamicObject) current;
        if (index == path.length) {
            found.add(row.containsProperty("fbasedataid") ? Converter.pk(row.get("fbasedataid")) : row.getPkValue());
            return;
        }
        String name = path[index];
        Object next;
        if ("id".equalsIgnoreCase(name) && !row.hasRaw(name)) {
            next = row.getPkValue();
        } else if (name.toLowerCase(Locale.ROOT).endsWith("_id") && !row.containsProperty(name)) {
            next = Converter.pk(row.get(name.substring(0, name.length() - 3)));
        } else if (index + 1 < path.length && !(row.get(name) instanceof Collection)) {
            next = row.getDynamicObject(name);
        } else {
            next = row.get(name);
        }
        if (index + 1 == path.length && next instanceof DynamicObject) {
            next = ((DynamicObject) next).getPkValue();
        }
        if (index + 1 == path.length && !(next instanceof Collection)) {
            found.add(next);
            return;
        }
        collect(next, path, index + 1, found);
    }

    private boolean matches(Object actual) {
        // a negative operator is tested as its positive form, which then must hold for no value
        switch (cp) {
            case "is null":
            case "is not null":
                return isEmpty(actual);
            case "=":
            case "!=":
            case "<>":
                // an empty reference is stored as id 0, so it equals 0 (`countryid = 0`, `country.id = 0`)
                return value == null ? isEmpty(actual) : compare(actual, value) == 0
                        || actual == null && value instanceof Number && number(value).signum() == 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
            case "not in":
                for (Object candidate : values(value)) {
                    if (compare(actual, candidate) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return actual != null && likePattern(String.valueOf(value)).matcher(text(actual)).matches();
            // ftlike is imitated as a case-insensitive substring test after every % is removed,
            // not as the platform's full-text search.
            case "ftlike":
                return actual != null && text(actual).toLowerCase(Locale.ROOT)
                        .contains(String.valueOf(value).replace("%", "").toLowerCase(Locale.ROOT));
            default:
                // In this stub an operator missing from this switch fails only when a row is
                // tested, not when the filter is constructed.
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean isEmpty(Object actual) {
        return actual == null || text(actual).trim().isEmpty();
    }

    private static String text(Object value) {
        value = Converter.pk(value);
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        return value == null ? "" : Converter.toStr(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Compares values of mixed types: numbers (also numeric text and chars), booleans ('1', "1", true), dates, then text. */
    public static int compare(Object actual, Object expected) {
        actual = Converter.pk(actual);
        expected = Converter.pk(expected);
        if (actual == null || expected == null) {
            return isEmpty(actual) && isEmpty(expected) ? 0 : (actual == null ? -1 : 1);
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return Boolean.compare(Converter.toBoolean(actual), Converter.toBoolean(expected));
        }
        if (actual instanceof Date || expected instanceof Date) {
            Date left = Converter.toDate(actual);
            Date right = Converter.toDate(expected);
            return left == null || right == null ? -1 : left.compareTo(right);
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if (left != null && right != null) {
            return left.compareTo(right);
        }
        return text(actual).compareTo(text(expected));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
