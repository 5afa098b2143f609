package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Stand-in for the host's query filter. and/or change this filter and are applied left to right,
 * so a.and(b).or(c) is (a AND b) OR c; a nested filter groups. Numbers and numeric strings compare
 * as numbers, booleans as "1"/"0", and an empty value equals 0, "0", false and "".
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the filter; the resolver gives a property path's values on one row. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = false;
        for (Object actual : resolver.apply(property)) {
            result = result || matches(actual);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case "in":
                for (Object one : items(value)) {
                    if (same(actual, one)) {
                        return true;
                    }
                }
                return false;
            case "like":
                // Only % works as a wildcard here. An underscore, which SQL LIKE reads as any
                // single character, matches only itself, because every piece between the % signs
                // is quoted.
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return (actual == null ? "" : actual instanceof ILocaleString
                        ? ((ILocaleString) actual).getLocaleValue() : actual.toString()).matches(regex);
            // Only =, !=, <>, >, in and like are evaluated here, and any other compare type
            // throws. The platform's filter also takes others, such as <, >=, not in and is null.
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static String normal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value == null) {
            return "";
        }
        BigDecimal number = number(value);
        return number != null ? number.stripTrailingZeros().toPlainString() : value.toString();
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean same(Object a, Object b) {
        String x = normal(a);
        String y = normal(b);
        return x.equals(y) || (isEmpty(x) && isEmpty(y));
    }

    private static boolean isEmpty(String value) {
        return value.isEmpty() || "0".equals(value);
    }

    /** Orders two values: as numbers when both are numbers, else as text. */
    public static int compare(Object a, Object b) {
        String x = normal(a);
        String y = normal(b);
        BigDecimal nx = number(isEmpty(x) ? "0" : x);
        BigDecimal ny = number(isEmpty(y) ? "0" : y);
        return nx != null && ny != null ? nx.compareTo(ny) : x.compareTo(y);
    }
}
