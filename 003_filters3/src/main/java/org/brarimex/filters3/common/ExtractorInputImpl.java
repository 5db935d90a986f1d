/*
 * Mutable holder implementing ExtractorInput, filled through setters before it is handed on. Every
 * getter returns the stored field as it is, so the byte array and the Properties object are shared
 * rather than copied.
 */
package org.brarimex.filters3.common;

import java.util.Properties;

import org.brarimex.foundation.locale.Locale;

public class ExtractorInputImpl implements ExtractorInput {
	/**
	 * filename and inputFile are separate fields with separate setters, and setting one leaves the
	 * other unchanged.
	 */
	private String filename;
	private byte[] inputBytes;
	private String inputString;
	private String inputFile;
    private String codeset;
    private Locale locale;
    
    /**
     * targetEncoding and eol stay null until their setters run, and bom starts as false.
     */
    private String targetEncoding = null;
    
    private String eol = null;
    private boolean bom;
    
    private String datatype;
    private Properties rules;
	
    public ExtractorInputImpl() {
        // Rules start as an empty Properties object, so getRules is non-null unless setRules(null)
        // is called.
        rules = new Properties();
    }

    public byte[] getInputBytes() {
		return inputBytes;
	}

	public void setInputBytes(byte[] inputBytes) {
		this.inputBytes = inputBytes;
	}

	public String getInputString() {
		return inputString;
	}

	public void setInputString(String inputString) {
		this.inputString = inputString;
	}

	public String getInputFile() {
		return inputFile;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public String getCodeset() {
		return codeset;
	}

	public void setCodeset(String codeset) {
		this.codeset = codeset;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getTargetEncoding() {
        return targetEncoding;
    }

    public void setTargetEncoding(String encoding) {
        this.targetEncoding = encoding;
    }

    public String getEol() {
		return eol;
	}

	public void setEol(String eol) {
		this.eol = eol;
	}

	public boolean getBOM() {
		return bom;
	}

	public void setBOM(boolean flag) {
		this.bom = flag;
	}
	
	public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Properties getRules() {
        return rules;
    }

    public void setRules(Properties rules) {
        this.rules = rules;
    }

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
