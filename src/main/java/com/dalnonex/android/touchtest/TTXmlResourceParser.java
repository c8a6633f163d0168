package com.dalnonex.android.touchtest;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom XML parser.
 */
public class TTXmlResourceParser {
    /**
     * Replaced on every getElementsByTagName call, so it holds onClick names from the most recent
     * parse only.
     */
    private static Map<Integer,String> onClickMethods = null;
    /**
     * Parse the layout read by the parser and return a list of any elements matching tagNames.
     * 
     * @param parser
     *            The parser from which an element list should be determined.
     * @param tagNames
     *            The element types to look for.
     * @return A collection of the ids of elements found of the element type specified.
     */
    public static Collection<Integer> getElementsByTagName(XmlResourceParser parser, String... tagNames) {
        List<Integer> returnList = new ArrayList<Integer>();		
		onClickMethods = new HashMap<Integer, String>();
        try {
			// Moves off the parser's current event first, so a tag at that position is not
			// examined.
			parser.next();
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
			    String elementName = parser.getName();
			    if (eventType == XmlResourceParser.START_TAG) {
			        // An element matches by exact tag name, or when its class is assignable to one
			        // of the tag classes.
			        if (Arrays.asList(tagNames).contains(elementName) || 
			        		isAssignableToAny(elementName,tagNames)) {			    
			            Integer attributeID = null;
						String attributeOnClick = null;
			            int attributeCount = parser.getAttributeCount();
			            for (int i = 0; i < attributeCount; i++) {
			                // Names are lowercased, so "onClick" matches "onclick".
			                String attributeName = parser.getAttributeName(i).toLowerCase();
			                String attributeValue = parser.getAttributeValue(i);
			                if ("id".equals(attributeName)) {
			                    // Compiled layouts give ids as "@" plus the decimal resource
			                    // number, e.g. "@2131230720" yields 2131230720. A non-numeric id
			                    // throws inside the log call below and ends the parse.
			                    if (attributeValue.startsWith("@")) {
			                        attributeValue = attributeValue.replace("@", "");
			                    }
			                    TTLog.log("elementName=" + elementName + ", attributeName=" + attributeName
			                        + ", attributeValue(String)=" + attributeValue+ ", attributeValue(int)="+ Integer.parseInt(attributeValue));
			                    attributeID = Integer.parseInt(attributeValue);   
			                } 
							else if("onclick".equals(attributeName)) {
			                	TTLog.log("elementName=" + elementName + ", attributeName=" + attributeName
			                            + ", attributeValue(String)=" + attributeValue);
								attributeOnClick = attributeValue;	
			                }
			            }
			            // Elements without an id are skipped, and their onClick with them.
			            if (attributeID != null) {
			                returnList.add(attributeID);
							if(attributeOnClick != null){
								onClickMethods.put(attributeID, attributeOnClick );
							}
			            }
			        }
			    }
			    eventType = parser.next();
			}
			return returnList;
        }
        catch (Exception e) {
            // Any failure ends the parse. The ids found so far are returned, and onClickMethods
            // keeps the entries added before the failure.
            TTLog.log(e.getMessage(), e);
            e.printStackTrace();
        }
        return returnList;
    }
    
    /**
     * Returns a new empty map before any parse. After a parse, returns the live map from it.
     */
    public static Map<Integer,String> getOnClickMethods(){
    	return onClickMethods != null ? onClickMethods : (new HashMap<Integer,String>());
    }
    
    /**
     * First tries the element name as a full class name. Every tag not starting with
     * "android.widget." gets that prefix, so "Button" becomes "android.widget.Button". If a class
     * fails to load, it retries.
     */
    private static final boolean isAssignableToAny(String elementName, String...tagNames){

    	Class elementClass = null;
    	
    	try {
        	//check for complete package path for the element type
        	elementClass = Class.forName(elementName);
        	
    		//now check if the given element is assignable to one of the tags provided by the parser
        	for(String tag : tagNames){
        		if(!tag.startsWith("android.widget.")){//add prefix for android.widget.* classes to enable class.forName to load them
        			tag = "android.widget." + tag;
        		}
        		Class parentClass = Class.forName(tag);
        		if(parentClass.isAssignableFrom(elementClass))
        			return true;
        	}
    	} catch (ClassNotFoundException e1) {
    		try{
    			// Only unqualified element names are retried with the android.widget. prefix.
    			if(!elementName.contains(".")){
    				//this may be 'android.widget.*'classes since we do not have package qualifier in layout for these
    				elementClass = Class.forName("android.widget." + elementName);
    			}
    	        	for(String tag : tagNames){
    	        		if(!tag.startsWith("android.widget.")){//add prefix for android.widget.* classes to enable class.forName to load them
    	        			tag = "android.widget." + tag;
    	        		}
    	        		Class parentClass = Class.forName(tag);
    	    	        if(parentClass.isAssignableFrom(elementClass))
    	    	        	return true;
    	        	}
    		}catch(ClassNotFoundException ex){
    			// Returns false when no class in the retry can be loaded.
    			return false;
    		}
    	}
    	
    	return false;
    }
    
    
    /**
    * Parse the layout read by the parser 
    * and return a list of any layout referenced by an <include> tag.
    * 
    * @param parser
    *            The parser from which the included layouts should be determined.
    *
    * @return A collection of Strings that describe the layout id of included layouts found.
    */
    public static Collection<String> getIncludedLayouts(XmlResourceParser parser) {
        // Returns the layout attribute of each <include>, with "@layout/row" giving "row". Other
        // forms are kept as written. A failure ends the parse with the partial list.
        List<String> returnList = new ArrayList<String>();		
		try {
			parser.next();
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
			    String elementName = parser.getName();
			    if (eventType == XmlResourceParser.START_TAG) {
			        if ("include".equals(elementName)){			    
			            int attributeCount = parser.getAttributeCount();
			            for (int i = 0; i < attributeCount; i++) {
			                String attributeName = parser.getAttributeName(i).toLowerCase();
			                String attributeValue = parser.getAttributeValue(i);
			                if ("layout".equals(attributeName)) {
			                    if (attributeValue.startsWith("@layout/")) {
			                        attributeValue = attributeValue.replace("@layout/", "");
			                    }
			                    TTLog.log("layoutName=" + elementName + ", attributeName=" + attributeName
			                        + ", attributeValue=" + attributeValue);
			                    returnList.add(attributeValue);
			                }
			            }
			        }
			    }
			    eventType = parser.next();
			}
			return returnList;
		        }
		        catch (Exception e) {
		            TTLog.log(e.getMessage(), e);
		            e.printStackTrace();
		        }
		        return returnList;
		    }
  }
