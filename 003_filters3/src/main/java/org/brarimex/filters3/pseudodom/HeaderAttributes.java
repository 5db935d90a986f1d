/*
 * Header settings for a whole pseudo-DOM document, plus a running block id. getAttributes turns
 * the non-blank settings into Properties. The target line ending, byte order mark flag, preview
 * strategy and decoded Unicode pattern are not in that set and are read only through their
 * getters.
 */
package org.brarimex.filters3.pseudodom;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.utils.VersionManager;

public class HeaderAttributes
{
    private String locale;
    private String datatype;
    private String targetEncoding;
    private String targetEol;
    private boolean targetBOM;
    /**
     * Numbering starts at 1 and changes only through incrementBlockId and resetBlockId, so after
     * three increments the id is 4 until reset.
     */
    private int blockid = 1;
    private String propid;
    private String previewStrategy;
    private String useTm;
    private Map<String, String> customAttributes;
    private String decodedUnicodePattern;
    
    public void incrementBlockId()
    {
        blockid++;
    }
    
    public int getBlockId()
    {
        return blockid;
    }

    public void resetBlockId()
    {
    	blockid = 1;
    }
    
    public Properties getAttributes()
    {
        // Blank or null values are left out entirely, so a blank locale gives no locale key rather
        // than an empty one.
        Properties attribs = new Properties();
        if (StringUtils.isNotBlank(locale))
        {
            attribs.setProperty("locale", locale);
        }
        if (StringUtils.isNotBlank(datatype))
        {
            attribs.setProperty("datatype", datatype);
        }
        if (StringUtils.isNotBlank(targetEncoding))
        {
            attribs.setProperty("targetEncoding", targetEncoding);
        }
        if (StringUtils.isNotBlank(propid))
        {
            attribs.setProperty("propid", propid);
        }
        if (StringUtils.isNotBlank(useTm))
        {
            // Stored under the lower-case key usetm.
            attribs.setProperty("usetm", useTm);
        }
        if (customAttributes != null && customAttributes.size() > 0)
		{
            // Custom entries are added after the standard ones, so a custom key such as locale
            // overrides the value set above.
            attribs.putAll(customAttributes);
		}
        // Set last, so it always overrides a custom createdby entry; VersionManager is queried on
        // every call.
        String createdby = "AP " + VersionManager.getJarVersion("org.brarimex.filters3.regexp.Version");
        attribs.setProperty("createdby", createdby);
        return attribs;
    }
    
    public void setLocale(String locale)
    {
        this.locale = locale;
    }
    public String getLocale()
    {
        return locale;
    }
    public void setDatatype(String datatype)
    {
        this.datatype = datatype;
    }
    public String getDatatype()
    {
        return datatype;
    }
    public void setTargetEncoding(String targetEncoding)
    {
        this.targetEncoding = targetEncoding;
    }
    public String getTargetEncoding()
    {
        return this.targetEncoding;
    }
    public void setTargetEol(String targetEol)
    {
    	this.targetEol = targetEol;
    }
    public String getTargetEol()
    {
    	return this.targetEol;
    }
    public boolean getTargetBOM()
    {
        return this.targetBOM;
    }
    public void setTargetBOM(boolean flag)
    {
    	this.targetBOM = flag;
    }
    public String getPropid()
	{
		return propid;
	}
    public void setPropid(String propid)
	{
		this.propid = propid;
	}
    public String getPreviewStrategy()
	{
		return previewStrategy;
	}
	public void setPreviewStrategy(String previewStrategy)
	{
		this.previewStrategy = previewStrategy;
	}
	public String getUseTm()
	{
		return useTm;
	}
	public void setUseTm(String useTm)
	{
		this.useTm = useTm;
	}
	public String getDecodedUnicodePattern()
	{
		return decodedUnicodePattern;
	}
	public void setDecodedUnicodePattern(String decodedUnicodeList)
	{
		this.decodedUnicodePattern = decodedUnicodeList;
	}
	public Map<String, String> getCustomAttributes()
	{
		return customAttributes;
	}

	public void setCustomAttributes(Map<String, String> customAttributes)
	{
		// The map is kept by reference, so later changes the caller makes to it show up in
		// getAttributes.
		this.customAttributes = customAttributes;
	}
}
