/*
 * Stand-in for the platform: a condition on one property, "=" or "in" (an array of values).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Predicate<DynamicObject> {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    @Override
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "in":
                return Arrays.stream((Object[]) value).anyMatch(one -> same(actual, one));
            // Any operator but "=" and "in" throws here, while the platform's QFilter also takes
            // others such as ">" or "like".
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    /**
     * Numbers compare by value whatever their boxed type.
     */
    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return Objects.equals(left, right);
    }

}
