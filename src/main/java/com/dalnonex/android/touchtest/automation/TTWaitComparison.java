package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares actual values against an expected value (exact, glob or regular expression).
 */
public final class TTWaitComparison {

    /**
     * Instances come only from the factories below, which always set type; matchesValue switches
     * on it.
     */
    private TTWaitComparison() { }

    private final char startAnchor = '^';

    private final char endAnchor = '$';


    /**
     * Comparison types: exact, glob or regular expression.
     *
     */
    public enum TTWaitComparisonType {
        EXACT("exact"), GLOB("glob"), REGULAR_EXPRESSION("regexp");

        private String value;

        TTWaitComparisonType(String value) {
            this.value = value;
        }

        /**
         * Returns the TTWaitComparisonType corresponding to types string.
         */
        public static TTWaitComparisonType typeFromString(String typeStr) {
            for (TTWaitComparisonType type : values()) {
                if (type.value.equals(typeStr)) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Comparison type not recognized.");
        }
    }

    private TTWaitComparisonType type;

    private String expectedValue;


    /**
     * Builds a comparison with the given exact value.
     *
     */
    public static TTWaitComparison comparisonWithExactValue(String value) {
        TTWaitComparison comparison = new TTWaitComparison();
        comparison.type = TTWaitComparisonType.EXACT;
        comparison.expectedValue = value;
        return comparison;
    }


    /**
     * Builds a comparison with the given string specification.
     *
     */
    public static TTWaitComparison comparisonWithSpecification(String specification) {
        TTWaitComparison comparison = new TTWaitComparison();
        comparison.parseSpecification(specification);
        return comparison;
    }


    /**
     * Builds a comparison from its expression.
     *
     */
    private void parseSpecification(String specification) {
        // Only the first ':' separates the type, so the expected value may contain colons:
        // "regexp:a:b" gives type regexp and value "a:b". A prefix other than exact, glob or
        // regexp throws IllegalArgumentException.
        int typeSeparatorPosition = specification.indexOf(':');

        if (typeSeparatorPosition >= 0) {
            String typeString = specification.substring(0, typeSeparatorPosition);
            type = TTWaitComparisonType.typeFromString(typeString);
            expectedValue = specification.substring(typeSeparatorPosition + 1);
        } else {

            /* If no type is specified, default one is GLOB */
            type = TTWaitComparisonType.GLOB;
            expectedValue = specification;
        }
    }


    public String getExpectedValue() {
        return expectedValue;
    }

    /**
     * Applies the comparison.
     *
     */
    public String matchesValue(String value) {
        // Returns the matched text (for EXACT, the value itself) or null when nothing matches.
        String expectedValueToCompare = expectedValue;
        String matchedValue = null;

        switch (type) {
        case EXACT:
            // Calling equals on the expected side means a null value yields null rather than an
            // exception.
            matchedValue = expectedValueToCompare.equals(value) ? value : null;
            break;
        // GLOB falls through into REGULAR_EXPRESSION after converting the pattern; a break here
        // would stop globs from ever being matched.
        case GLOB:
            expectedValueToCompare = globToRegex();
            TTLog.debug("Original expected glob: " + expectedValue + ", is transformed into: " + expectedValueToCompare);
        case REGULAR_EXPRESSION:
            // find() searches anywhere in the value, so regexps are unanchored, while globs match
            // the whole value because globToRegex adds the anchors. The pattern is compiled on
            // every call, and an invalid one throws PatternSyntaxException. A null value (no
            // element yet) matches nothing, as for EXACT.
            Pattern p = Pattern.compile(expectedValueToCompare);
            Matcher m = (value != null) ? p.matcher(value) : null;
            if (m != null && m.find()) {
                matchedValue = m.group();
            } else {
                TTLog.debug("Did not find: " + expectedValueToCompare);
            }
            break;
        default:
            throw new IllegalArgumentException("Comparison type not recognized.");
        }

        return matchedValue;
    }


    /**
     * Transforms a glob-based specification into a regular expression.<br>
     * '?' becomes an optional non-slash character and '*' a sequence of
     * non-slash characters (neither may match a dot in first position).
     *
     */
    private String globToRegex() {
        StringBuilder output = new StringBuilder(94);

        for (int i = 0; i < expectedValue.length(); i++) {
            char c = expectedValue.charAt(i);

            /* Add the start anchor character */
            if (i == 0) {

                if (c == startAnchor) {
                    continue; /* Skip it */
                }

                output.append(Character.toString(startAnchor));
            }

            // Characters other than '*' and '?' are copied unescaped, so '.' or '[' keep their
            // regex meaning. Example: "a*b" becomes "^a[^/]*b$" and "*x" becomes "^[^\./]*x$".
            switch (c) {
            case '*':
                output.append(i == 0 ? "[^\\./]*" : "[^/]*");
                break;
            case '?':
                output.append(i == 0 ? "[^\\./]?" : "[^/]?");
                break;
            default:
                output.append(Character.toString(c));
                break;
            }

            /* Add the end anchor character */
            if (i == expectedValue.length() - 1) {
                // A trailing '$' was already appended by the default branch, so no second end
                // anchor is added.
                if (c == endAnchor) {
                    break; /* Skip the rest */
                }

                output.append(Character.toString(endAnchor));
            }
        }
        return output.toString();
    }

}
