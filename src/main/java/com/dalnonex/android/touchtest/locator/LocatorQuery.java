/*
 * Holds one parsed piece of a locator: a strategy, a value, and an optional bracketed predicate
 * after the value, which becomes either a numeric index or a nested LocatorQuery. The factories
 * set the strategy and value first, and all except ofXPath then call parseIndexPredicate. That
 * call strips the bracket part out of value and fills indexText, index or subQuery. A non-numeric
 * predicate goes back through parse, so "ListView[text=OK]" yields value "ListView" and a TEXT
 * sub-query with value "OK".
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

/**
 * A part of a locator, e.g. one segment of a double-slash separated string
 * 
 */
public class LocatorQuery {

    private Locator.Strategy strategy = Locator.Strategy.UNKNOWN;
    /**
     * Must be non-null before parseIndexPredicate runs, since it calls indexOf on it; after that
     * call it holds only the text before the bracket.
     */
    private String   value    = null;
    private String   indexText = null;
    private Integer  index    = null;
    private LocatorQuery subQuery = null;

    public static LocatorQuery ofClassName(String value) {
        LocatorQuery query = new LocatorQuery();

        query.setStrategy(Locator.Strategy.CLASSNAME);
        query.setValue(value);

        query.parseIndexPredicate();

        return query;
    }

    /**
     * Brackets are not parsed here, so predicates inside an XPath expression stay part of the
     * value.
     */
    public static LocatorQuery ofXPath(String value) {
        LocatorQuery query = new LocatorQuery();

        query.setStrategy(Locator.Strategy.XPATH);
        query.setValue(value);

        return query;
    }

    public static LocatorQuery parse(String query) {
        LocatorQuery locatorQuery = new LocatorQuery();

        // Splits at the first "=" only, so "text=a=b" keeps "a=b". "id=" has an empty value and
        // becomes DEFAULT with value "id=". A name before "=" that strategyFromName does not know
        // gives UNKNOWN.
        String[] segments = query.split("=", 2);

        if(segments.length > 1 && !segments[1].isEmpty()) {
            locatorQuery.setStrategy(Locator.strategyFromName(segments[0].toLowerCase()));
            locatorQuery.setValue(segments[1]);
        } else {
            locatorQuery.setStrategy(Locator.Strategy.DEFAULT);
            locatorQuery.setValue(query);
        }

        locatorQuery.parseIndexPredicate();

        return locatorQuery;
    }

    public boolean hasIndexText() {
      return(indexText != null);
    }

    /**
     * An index of -1 counts as no index, so "Button[-1]" has index text but hasIndex returns
     * false.
     */
    public boolean hasIndex() {
      return(indexText != null && index != null && index != -1);
    }

    public boolean hasSubQuery() {
      return(subQuery != null);
    }

    /**
     * Acts only when value has exactly one '[' followed by exactly one ']'. With two or more '['
     * nothing changes and nothing is logged. Text after ']' is discarded, so "Button[2]x" becomes
     * value "Button" with index 2.
     */
    public void parseIndexPredicate() {
        int open  = value.indexOf('[');
        int lastOpen = value.lastIndexOf('[');

        //Reset values in case this is called twice.
        this.indexText = null;
        this.index = null;
        this.subQuery = null;

        if(open >= 0 && lastOpen == open) {
            int close  = value.lastIndexOf(']');
            int firstClose = value.indexOf(']');
            if(close >= 0 && close > open && close == firstClose) {
                this.indexText = value.substring(open + 1, close);
                try {
                  this.index = Integer.valueOf(indexText);
                } catch (NumberFormatException e) {
                  // Any non-integer text becomes a sub-query, including numbers that overflow int
                  // such as "99999999999" and numbers padded with spaces.
                  this.subQuery = LocatorQuery.parse(indexText);
                }
                // This runs after indexText is taken, because both substrings use offsets into the
                // unmodified value.
                value = value.substring(0, open);
            } else {
                TTLog.log("The query value \"" + value + "\" could not be parsed (has an open bracket, but no closing bracket).");
            }
        }
    }

    public Locator.Strategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Locator.Strategy strategy) {
        this.strategy = strategy;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIndexText() {
        return indexText;
    }

    public void setIndexText(String indexText) {
        this.indexText = indexText;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocatorQuery getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(LocatorQuery subQuery) {
        this.subQuery = subQuery;
    }

}
