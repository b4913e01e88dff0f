/*
 * Wraps a numeric string as a Number. Equality, hashing and toString use the text itself, so "1.0"
 * and "1" are unequal. Each xxxValue call parses the string again.
 */
package rock.paper.scissors.download;

import java.math.BigDecimal;

/**
 * A number kept as its string form and parsed on demand, so no precision
 * is lost until a concrete type is asked for.
 */
public final class StringNumber extends Number {

    public final String value;

    public StringNumber(String value) {
        this.value = value;
    }

    @Override
    public final double doubleValue() {
        return Double.parseDouble(value);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof StringNumber) {
            StringNumber that = (StringNumber) obj;
            return (this.value == that.value)
                    || (this.value.equals(that.value));
        }
        return false;
    }

    @Override
    public final float floatValue() {
        return Float.parseFloat(value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final int intValue() {
        // Tries the parses in turn: int, then long cast to its low 32 bits, then BigDecimal for
        // fractions or larger values. For example, "3000000000" fails as an int and becomes (int)
        // 3000000000L = -1294967296; text that is not a number makes BigDecimal throw
        // NumberFormatException.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // fall through
        }

        try {
            return (int) Long.parseLong(value);
        } catch (NumberFormatException e) {
            // fall through
        }

        return new BigDecimal(value).intValue();
    }

    @Override
    public final long longValue() {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // fall through
        }

        // BigDecimal.longValue drops the fraction and keeps the low 64 bits, so "12.9" gives 12.
        return new BigDecimal(value).longValue();
    }

    @Override
    public final String toString() {
        return value;
    }
}
