package org.brarimex.filters3.common;

/**
 * Result of ContentDetection: the absolute path of the winning rule file and its score, which is
 * always above zero.
 */
public class ContentDetectionInfo {
    public String getRuleFile() {
        return _ruleFile;
    }

    public int getScore() {
        return _score;
    }

    public void setRuleFile(String ruleFile) {
        this._ruleFile = ruleFile;
    }

    public void setScore(int score) {
        this._score = score;
    }

    /**
     * Properties file used to detect the content.
     */
    private String _ruleFile;
    
    /**
     * Score obtained for the content detection operation.
     */
    private int _score;
}
