/*
 * Turns a trimmed locator string into LocatorQuery objects, choosing a rule by the string's
 * prefix. Strings starting with "//" or "xpath=" become one absolute XPATH query. Strings starting
 * with "ttxp=" become a chain of CLASSNAME queries, one per "//"-separated segment, with prefix
 * "//". Anything else becomes one query from LocatorQuery.parse. In every branch, text keeps the
 * trimmed input.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * Parses an incoming locator string into a list of individual locator
 * queries, taking into account all of the different rules about locators.
 *
 */
public class ParsedLocator {

    private String prefix;
    private String text;
    private boolean absolute;
    private List<LocatorQuery> queries = new LinkedList<>();

    /**
     * A null locatorText throws NullPointerException at trim.
     */
    public static ParsedLocator parse(String locatorText) {
        String locator = locatorText.trim();
        TTLog.log("Locator (1): " + locator);

        ParsedLocator parsedLocator = new ParsedLocator();

        parsedLocator.setText(locator);

        if(locator.startsWith("//")) {

            parsedLocator.setAbsolute(true);
            parsedLocator.setPrefix(null);
            // The query value keeps its leading "//".
            LocatorQuery query = LocatorQuery.ofXPath(locator);

            if(query != null) {
                parsedLocator.addQuery(query);
            }

        } else if(locator.startsWith("xpath=")) {
            // The split happens at the first "=" only, so "xpath=//a[@x='1']" keeps the whole
            // expression after the prefix.
            String[] pieces = locator.split("=", 2);

            parsedLocator.setAbsolute(true);
            parsedLocator.setPrefix(null);
            LocatorQuery query = LocatorQuery.ofXPath(pieces[1]);

            if(query != null) {
                parsedLocator.addQuery(query);
            }

        } else if(locator.startsWith("ttxp=")) {
            // replace removes every occurrence of "ttxp=", not only the leading one.
            locator = locator.replace("ttxp=", "");
            parsedLocator.setPrefix("//");

            if(!locator.startsWith("//")) {
                TTLog.log("No leading double slash");
            } else {
                locator = locator.substring(2);
            }

            // For example, "ttxp=//LinearLayout//Button[2]" becomes "LinearLayout//Button[2]" and
            // then two CLASSNAME queries, the second with value "Button" and index 2. absolute
            // stays false in this branch.
            String[] slashParts = locator.split("//");

            for(String slashPart : slashParts) {
                LocatorQuery query = LocatorQuery.ofClassName(slashPart);
                parsedLocator.addQuery(query);
            }

        } else {
            // For example, "id=foo" becomes an ID query with value "foo", and absolute stays
            // false.
            parsedLocator.setPrefix(null);
            LocatorQuery query = LocatorQuery.parse(locator);

            if(query != null) {
                parsedLocator.addQuery(query);
            }
        }

        return parsedLocator;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<LocatorQuery> getQueries() {
        return queries;
    }

    public void setQueries(List<LocatorQuery> queries) {
        this.queries = queries;
    }

    public void addQuery(LocatorQuery query) {
        this.queries.add(query);
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }
}
