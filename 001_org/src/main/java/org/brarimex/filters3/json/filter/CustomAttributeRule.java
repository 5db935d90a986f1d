/*
 * Holds an attribute name with a context pattern compiled in DOTALL mode, and tells whether that
 * pattern's source text begins with "./" or "../".
 */
package org.brarimex.filters3.json.filter;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CustomAttributeRule {

    private String name;
    private Pattern context;
    
    public CustomAttributeRule(String name, String context) {
    	this.name = name;
    	this.context = Pattern.compile(context, Pattern.DOTALL);
    }
    
    public String getName() {
		return this.name;
	}
    
    public Pattern getContext() {
		return this.context;
	}
    
    public String getContextAsString() {
		return this.context.toString();
	}
    
    /**
     * Blank context text gives false; otherwise the result is true only for a "./" or "../"
     * prefix, so "./a" gives true and "a/./" gives false.
     */
    public boolean isXpathContext() {
       	String contextString = context.toString();
       	
       	if (StringUtils.isBlank(contextString)) {
    		return false;
    	}
       	
    	if (!StringUtils.startsWith(contextString, "../") && !StringUtils.startsWith(contextString, "./")) {
    		return false;
    	}
    	
    	return true;
    }
    
}
