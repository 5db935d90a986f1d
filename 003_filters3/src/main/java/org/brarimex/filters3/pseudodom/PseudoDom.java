/*
 * Builds an ordered list of skeleton, translatable and localizable elements, plus header
 * attributes for the whole document. The add methods extend the last element when it is the same
 * kind and otherwise append a new one, so consecutive pieces of one kind form one element. Most
 * set*Attrs methods act on the very last element, so they must follow the matching add call. Later
 * passes edit skeleton text in place: a trailing comma, doubled backslashes and a final line
 * ending.
 */
package org.brarimex.filters3.pseudodom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PseudoDom
{
    /**
     * Document order; iterator and getDom expose it, and only the last element can be extended.
     */
    private ArrayList<DocumentElement> dom = new ArrayList<DocumentElement>();
    private HeaderAttributes headerAttributes = new HeaderAttributes();
    private String currentDataFormat = null;
    private boolean jsonEscapedSolidus;
    private boolean encodeEntitiesInTarget;
    
    public void addDocumentElement(DocumentElement documentElement)
    {
        dom.add(documentElement);
    }

    public void addSkeleton(String skeleton)
    {
        SkeletonElement elem;
        // Example: addSkeleton("<a>") then addSkeleton("<b>") gives one skeleton "<a><b>", but a
        // translatable added between them splits them into three elements.
        if (isSameElementType(DocumentElement.SKELETON))
        {
            elem = (SkeletonElement)getLastElement();
        }
        else
        {
            elem = new SkeletonElement();
            dom.add(elem);
        }
        
        elem.appendSkeleton(skeleton);
    }

    public void addLocalizable(Object textOrTag)
    {
        LocalizableElement elem;
        
        if (isSameElementType(DocumentElement.LOCALIZABLE))
        {
            elem = (LocalizableElement)getLastElement();
        }
        else
        {
            elem = new LocalizableElement();
            dom.add(elem);
            
        }
        
        elem.append(textOrTag);
    }
    
    public void addTranslatable(Object textOrTag)
    {
        addTranslatable(textOrTag,null);
    }
    
    public void addTranslatable(Object textOrTag, Integer maxlen)
    {
        TranslatableElement elem;
        
        if (isSameElementType(DocumentElement.TRANSLATABLE))
        {
            elem = (TranslatableElement)getLastElement();
        }
        else
        {
            elem = new TranslatableElement();
            // maxlen is applied only when a new element is started; text merged into an existing
            // translatable keeps that element's limit.
            if (maxlen != null)
            {
            	elem.setMaxlen(maxlen);
            }
            
            dom.add(elem);
            
        }
        
        elem.append(textOrTag);
    }
    
    public void setLocalizableAttrs(String dataType, String type)
    {
        // Only the very last element is checked, so a skeleton added after the localizable makes
        // this throw.
        if (!isSameElementType(DocumentElement.LOCALIZABLE))
        {
            throw new RuntimeException("cannot set localizable attributes on non-localizable tag");
        }
       
        LocalizableElement elem = (LocalizableElement)getLastElement();
        elem.setDatatype(dataType);
        elem.setType(type);
    }
    
    public void setTranslatableAttrs(String datatype, String extype, String type)
    {
        // This searches backwards past other kinds to the most recent translatable, so it works
        // even after a skeleton has been appended.
        if (!isElementExisted(DocumentElement.TRANSLATABLE))
        {
            throw new RuntimeException("non-transtable tag is found, cannot set translatable attributes on non-translatable tag");
        }
        TranslatableElement elem = (TranslatableElement)getLastElementByType(DocumentElement.TRANSLATABLE);
        elem.setDatatype(datatype);
        elem.setExtype(extype);
        elem.setType(type);
    }
    
    public void setTranslatableAttrs(int maxlen)
    {
        if (!isSameElementType(DocumentElement.TRANSLATABLE))
        {
            throw new RuntimeException("cannot set translatable attributes on non-translatable tag");
        }
        
        TranslatableElement elem = (TranslatableElement)getLastElement();
        // Zero or negative values leave the current limit unchanged.
        if (maxlen > 0)
        {
            elem.setMaxlen(maxlen);
        }
    }
    
    public void setTranslatableAttrs(Map<String, String> customParaAttrs)
	{
		if (!isSameElementType(DocumentElement.TRANSLATABLE))
		{
			throw new RuntimeException("cannot set translatable attributes on non-translatable element");
		}

		TranslatableElement elem = (TranslatableElement) getLastElement();
		elem.setCustomAttributes(customParaAttrs);
	}

    public void addTranslatableAttrs(Map<String, String> customParaAttrs)
	{
		if (!isSameElementType(DocumentElement.TRANSLATABLE))
		{
			throw new RuntimeException("cannot add translatable attributes on non-translatable element");
		}

		TranslatableElement elem = (TranslatableElement) getLastElement();
		elem.addCustomAttributes(customParaAttrs);
	}
    
    public DocumentElement getLastElement()
    {
        if (dom.isEmpty()) { return null; }
        return dom.get(dom.size() - 1);
    }

    public DocumentElement getLastElementByType(int documentType)
    {
        if (dom.isEmpty()) { return null; }
	    
        int max = dom.size();
        // Scans from the end, so the most recent element of that kind is returned, or null when
        // there is none.
        for (int i = max -1; i >= 0; i--)
        {
        	DocumentElement de = dom.get(i);
        	if (de.elementType() == documentType)
        	{
        		return de;
        	}
        }
        return null;
    }    
    
    private boolean isElementExisted(int documentType)
    {
        if (dom.isEmpty()) { return false; }
        DocumentElement de = getLastElementByType(documentType);
        return de != null;
    }
    
    private boolean isSameElementType(int documentType)
    {
        // An empty list counts as no match, so the first add call always creates a new element.
        if (dom.isEmpty()) { return false; }
        return getLastElement().elementType() == documentType;
    }
    
    public StringBuilder getLastSkeletonAsStringBuilder()
    {
    	StringBuilder skeleton = null;
    	// Returns null when the last element is not a skeleton, including for an empty document.
    	if (!isSameElementType(DocumentElement.SKELETON))
    	{
    		return null;
    	}
    	SkeletonElement elem = (SkeletonElement)getLastElement();
    	if (elem != null)
    	{
    		// The builder is a copy; editing it does not change the stored skeleton.
    		skeleton = new StringBuilder(elem.getSkeleton());
    	}
    	
    	return skeleton; 	
    }
    
    public void removeCommaFromSkeleton(boolean hasNewline)
    {
    	if (!isSameElementType(DocumentElement.SKELETON))
    	{
    		return;
    	}
    	
    	SkeletonElement elem = (SkeletonElement)getLastElement();
    	StringBuilder skeleton = new StringBuilder(elem.getSkeleton());
    	if (StringUtils.isBlank(skeleton.toString()))
    	{
    		return;
    	}
    	
    	// With hasNewline the comma is looked for just before one trailing newline character, so
    	// "x,\n" becomes "x\n"; without it, "x," becomes "x". If that character is not a comma,
    	// the skeleton is stored back unchanged.
    	int commaIndex = hasNewline ? (skeleton.length()-2) : (skeleton.length()-1);
    	if (skeleton.charAt(commaIndex) == ',')
    	{
    		skeleton.deleteCharAt(commaIndex);
    	}
    	elem.setSkeleton(skeleton.toString());
    	dom.set(dom.size()-1, elem);
    }
    
    public void removeAdditionalSolidusInElements()
    {
		// Only skeleton elements are changed; translatable and localizable text keeps its
		// backslashes.
		for (DocumentElement de : dom)
		{
          switch (de.elementType())
          {
             case DocumentElement.SKELETON:
                handleSolidus(de);
                break;
          }
       }    	
    }

    private void handleSolidus(DocumentElement de)
    {
    	switch (de.elementType())
         {

            case DocumentElement.SKELETON:
               SkeletonElement elem = (SkeletonElement) de;
               String oldSkeleton = elem.getSkeleton();
               elem.setSkeleton(removeSolidus(oldSkeleton));
      }

    }
    
    private String removeSolidus(String str)
    {
       StringBuffer sb = new StringBuffer();
       int n = str.length();
       
       for (int i=0; i<n; i++)
       {
    	   char c = str.charAt(i);
    	   // This compares with the previous character of the input, not of the output, so every
    	   // backslash after the first in a run is dropped: two backslashes become one, and three
    	   // also become one.
    	   if (i > 0 && c == '\\' && str.charAt(i-1) == '\\')
    	   {
    		   continue;
    	   }
    	   sb.append(c);
       }
       return sb.toString();
    }
    
     
    public Iterator<DocumentElement> iterator()
    {
        return dom.iterator();
    }
    
    /**
     * These accessors read and write the shared HeaderAttributes, the same object
     * getHeaderAttribute returns.
     */
    public String getDatatype()
    {
        return headerAttributes.getDatatype();
    }
    public String getLocale()
    {
        return headerAttributes.getLocale();
    }
    public String getTargetEncoding()
    {
        return headerAttributes.getTargetEncoding();
    }
    public void setTargetEncoding(String targetEncoding)
    {
        headerAttributes.setTargetEncoding(targetEncoding);
    }
    public String getTargetEol()
    {
        return headerAttributes.getTargetEol();
    }
    public void setTargetEol(String targetEol)
    {
        headerAttributes.setTargetEol(targetEol);
    }
    public boolean getTargetBOM()
    {
        return headerAttributes.getTargetBOM();
    }
    public void setTargetBOM(boolean targetBOM)
    {
        headerAttributes.setTargetBOM(targetBOM);
    }
    
    public void setDatatype(String datatype)
    {
        headerAttributes.setDatatype(datatype);
    }
    
    public void setLocale(String locale)
    {
        headerAttributes.setLocale(locale);
    }
    public HeaderAttributes getHeaderAttribute()
    {
        return headerAttributes;
    }
    public String getDecodedUnicodePattern()
    {
		return headerAttributes.getDecodedUnicodePattern();
	}
    public void setDecodedUncodePattern(String decodedUnicodePattern)
	{
		headerAttributes.setDecodedUnicodePattern(decodedUnicodePattern);
	}

	public boolean isJSONEscapedSolidus()
	{
		return jsonEscapedSolidus;
	}
	public void setJSONEscapedSolidus(boolean isJSONEscapedSolidus)
	{
		this.jsonEscapedSolidus = isJSONEscapedSolidus;
	}
	
	public boolean isEncodeEntitiesInTarget()
	{
		return encodeEntitiesInTarget;
	}

	public void setEncodeEntitiesInTarget(boolean encodeEntitiesInTarget)
	{
		this.encodeEntitiesInTarget = encodeEntitiesInTarget;
	}
	public String getCurrentDataFormat()
	{
	    return currentDataFormat;
	}
	public void setCurrentDataFormat(String dataFormat)
	{
	    this.currentDataFormat = dataFormat;
	}
    public int getSize()
    {
    	return dom.size();
    }
    public List<DocumentElement> getDom()
    {
    	// Returns the live list, so changes the caller makes alter this document.
    	return dom;
    }
    
    public void removeEndingNewLine()
    {
    	// Requires a non-empty document whose last element is a skeleton, since the cast and the
    	// call that follows depend on it.
    	SkeletonElement lastElem = (SkeletonElement) getLastElement();
    	String skeleton = lastElem.getSkeleton();
    	// Removes a single line ending only: "abc\r\n" becomes "abc", and "abc\n\n" becomes
    	// "abc\n".
    	if (skeleton.endsWith("\r\n"))
    	{
	    	skeleton = skeleton.substring(0, skeleton.length() - 2);
    	}
    	else if (skeleton.endsWith("\n"))
    	{
	    	skeleton = skeleton.substring(0, skeleton.length() - 1);
    	}
    	lastElem.setSkeleton(skeleton);
    }
    
}
