package org.brarimex.filters3.filterservice;

/**
 * Object containing confidence score, extension, pretty name, and other parameters.
 */
public class ContentDetectorInfo<T extends ContentDetector<T>> {
	
	/**
	 * Worst score, used when no score is supplied; 0 is an exact match.
	 */
	public static final int MAX_SCORE = Integer.MAX_VALUE;
	
    /**
     * The actual content Detector
     */
    private T _contentDetector;
    
    /** 
     * File extension matching the file
     */
    private String _extension;
    
    /**
     * The pretty name associated with the extension, for display purposes only, "Unicode-Ascii" for txt file (optional)
     */
    private String _prettyName;

    /**
     * name of the rules file (if any) that caused the match to be set
     */
    private String _ruleFile;

    /**
     * 0 represents an exact match in a case insensitive way. The higher the score, the less confident the match.
     * Freeform, however must not exceed {@link Integer#MAX_VALUE} ({@link #MAX_SCORE})
     */
    private int _score;
    
    /**
     * A null score becomes MAX_SCORE, so the match ranks least confident rather than failing to
     * unbox.
     */
    public ContentDetectorInfo(Integer score, String ruleFile, T contentDetector) {
        super();
        if (score != null) {
            _score = score;
        } else {
            _score = MAX_SCORE;
        }
        // Pretty name and extension start empty, not null, until the detector fills them in.
        _prettyName = "";
        _extension = "";
        // The rule file is stored as given and may be null when no rules file caused the match.
        _ruleFile = ruleFile;
        _contentDetector = contentDetector;
    }

	public T getContentDetector() {
		return _contentDetector;
	}

	public String getExtension() {
		return _extension;
	}

	public String getPrettyName() {
		return _prettyName;
	}

	public String getRuleFile() {
		return _ruleFile;
	}
	
	public int getScore() {
		return _score;
	}
	
	public void setContentDetector(T contentDetector) {
		_contentDetector = contentDetector;
	}

	public void setExtension(String extension) {
		_extension = extension;
	}

	public void setPrettyName(String prettyName) {
		_prettyName = prettyName;
	}
}
