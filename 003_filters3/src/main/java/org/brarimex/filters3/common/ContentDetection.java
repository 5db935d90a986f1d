/*
 * Chooses, for a file, the rule properties file whose ExtractionRules fit it best. The constructor
 * loads each properties file into ExtractionRules held in two insertion-ordered maps: absolute
 * path to rules, and rules to a score counter. supports clears the counters and adds points for a
 * matching extension to every rule file. For rule files in the subset, it adds points for a header
 * rule found in the decoded text and one point for each paragraph prefix followed by a suffix. It
 * then maps the top-scoring rules back to their path. The counters are instance state reused
 * across calls, which is why each call starts by clearing them.
 */
package org.brarimex.filters3.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extractor.regexp.ExtractionRules;
import org.brarimex.filters3.extractor.regexp.Rule;
import org.brarimex.foundation3.core.utils.LinkedProperties;
import org.brarimex.foundation3.encoding.CharsetPrinter;

/**
 * <p><i>This class is not thread safe</i><p>
 */
public class ContentDetection {

    private static final Log _logger = LogFactory.getLog(ContentDetection.class);
    
    /**
     * Any unreadable properties file aborts construction with a RuntimeException. The maps are
     * assigned only after every file has loaded.
     */
    public ContentDetection(List<File> propertiesFiles) {
        initializeInternal(propertiesFiles);
    }
    
    /**
     * Detects which rule file fits the given file best.
     * <p>
     * Each rule file scores points when its file extension matches, when its header
     * detection rule matches the content and for every paragraph rule match in the
     * content. The rule file with the highest score is chosen.
     *  
     * @param inputFile File to analyze.
     * @param propertiesSubset Rule files to consider for content matching; null or empty for all.
     * @return a {@code ContentDetectionInfo} object or null if no rule file fits.
     */
    public ContentDetectionInfo supports(File inputFile, List<File> propertiesSubset) {
        ContentDetectionInfo result = null;
        // Cleared before the existence check, so scores from an earlier call can never leak into
        // this result.
        resetRulesMatches();
        
        if (inputFile.exists()) {
            try {
                analyzeContent(inputFile, propertiesSubset);
                result = getBestScore();
            } catch (Throwable t) {
                _logger.warn(Messages.getString("ContentDetection.1"), t);
            }
        }
        
        return result;
    }
    
    /**
     * Extension points go to every rule file, while header and paragraph points only go to rule
     * files in the subset. If no encoding can be guessed, or it is "void", the content is never
     * read and the scores rest on the extension alone.
     */
    private void analyzeContent(File inputFile,List<File> propertiesSubset) throws Exception {
        Map<ExtractionRules, MutableInt> rulesMatches = getRulesMatches();

        analyzeFileName(inputFile, rulesMatches);
        
        String encoding = new CharsetPrinter().guessEncoding(inputFile);
        String inputContent;
        
        if (encoding == null || "void".equals(encoding)) {
            return;
        } 
        inputContent = FileUtils.readFileToString(inputFile, encoding);
        
        for (Entry<ExtractionRules, MutableInt> entry : rulesMatches.entrySet()) {
            ExtractionRules extractionRules = entry.getKey();
            if(!inSubset(extractionRules, propertiesSubset)){
            	continue;
            }
            MutableInt score = entry.getValue();
            Rule headerRule = extractionRules.getHeaderDetectionRule();
            
            if (headerRule != null) {
                Matcher headerMatcher = headerRule.getHeaderMatcher(inputContent);
                boolean headerFound = headerMatcher.find();
                
                if (headerFound) {
                    // Added once per rule file, whatever the number of header occurrences.
                    score.add(getHeaderMatchValue());
                }
            }
            
            List<Rule> paragraphRules = extractionRules.getParagraphRules();
            int max = paragraphRules.size();
            for (int i = 0; i < max; i++) {
                Rule rule = paragraphRules.get(i);
                evaluateRule(inputContent, rule, score);
            }
        }
    }

    /**
     * Compares the extension (without its dot) case-sensitively, so "report.TXT" does not match a
     * rule extension of "txt". A name without an extension adds nothing.
     */
    private void analyzeFileName(File inputFile,Map<ExtractionRules, MutableInt> rulesMatches) {
        String fileExtension = FilenameUtils.getExtension(inputFile.getName());
        
        if (StringUtils.isEmpty(fileExtension)) {
            return;
        }
        
        for (Entry<ExtractionRules, MutableInt> entry : rulesMatches.entrySet()) {
            ExtractionRules extractionRules = entry.getKey();
            String ruleExtension = extractionRules.getFileExtension();
            
            if (fileExtension.equals(ruleExtension)) {
                MutableInt score = entry.getValue();
                score.add(getExtensionMatchValue());
            }
        }
    }
    
    /**
     * For each prefix match, find(int) resets the suffix matcher and searches from that prefix's
     * end. Example: prefixes ending at 5 and 15 with one suffix at 20 both count, adding 2.
     */
    private void evaluateRule(String inputContent, Rule rule, MutableInt score) {
        Matcher prefixMatcher = rule.getPrefixMatcher(inputContent);
        Matcher suffixMatcher = rule.getSuffixMatcher(inputContent);

        while (prefixMatcher.find()) {
            if (suffixMatcher.find(prefixMatcher.end())) {
                score.increment();
            }
        }
    }
    
    /**
     * A strict greater-than from 0 means all-zero scores give null, and a tie keeps the rule file
     * inserted first. Example: scores 1024 and 1027 pick the second with score 1027. The winning
     * rules are then found again in the path map to get the file name.
     */
    private ContentDetectionInfo getBestScore() {
        ContentDetectionInfo result = null;
        Map<String, ExtractionRules> propertiesRules = getPropertiesRules();
        Map<ExtractionRules, MutableInt> rulesMatches = getRulesMatches();
        
        int bestScore = 0;
        ExtractionRules extractionRules = null;
        
        for (Entry<ExtractionRules, MutableInt> entry : rulesMatches.entrySet()) {
            int value = entry.getValue().intValue();
            
            if (value > bestScore) {
                bestScore = value;
                extractionRules = entry.getKey();
            }
        }
        
        for (Entry<String, ExtractionRules> entry : propertiesRules.entrySet()) {
            ExtractionRules extractionRules2 = entry.getValue();
            
            if (!extractionRules2.equals(extractionRules)) {
                continue;
            }
            
            String ruleFile = entry.getKey();
            result = new ContentDetectionInfo();
            
            result.setRuleFile(ruleFile);
            result.setScore(bestScore);
            break;
        }
        
        return result;
    }
    
    /**
     * A null or empty subset admits every rule file. Otherwise the rules' absolute path is wrapped
     * in a File and compared with File.equals, which compares path strings, so subset entries must
     * use the same absolute path form.
     */
    private boolean inSubset(ExtractionRules extractionRules, List<File> propertiesSubset){
    	boolean inSubset = true;
    	
    	if(propertiesSubset != null && !propertiesSubset.isEmpty()){
    		Map<String, ExtractionRules> rulesProperties = getPropertiesRules();
    		File propertiesFile = null;
    		for(Entry<String, ExtractionRules> entry : rulesProperties.entrySet()){
    			ExtractionRules extractionR = entry.getValue();
    			if(extractionRules.equals(extractionR)){
    				propertiesFile = new File(entry.getKey());
    			}
    		}
    		
    		inSubset = propertiesSubset.contains(propertiesFile);
    	}
    	return inSubset;
    }
    
    private void initializeInternal(List<File> propertiesFiles) {
        // Linked maps keep the files' order, which decides ties in getBestScore.
        Map<String, ExtractionRules> propertiesRules = new LinkedHashMap<String, ExtractionRules>();
        Map<ExtractionRules, MutableInt> rulesMatches = new LinkedHashMap<ExtractionRules, MutableInt>();
        
        for (File propertiesFile : propertiesFiles) {
            ExtractionRules extractionRules = new ExtractionRules();
            
            try {
                Properties props = new LinkedProperties();
                props.load(new FileInputStream(propertiesFile));
                extractionRules.loadRules(props);
            } catch (IOException ex) {
                throw new RuntimeException(String.format(Messages.getString("ContentDetection.2"), propertiesFile.getAbsolutePath()), ex);
            }
            
            propertiesRules.put(propertiesFile.getAbsolutePath(), extractionRules);
            rulesMatches.put(extractionRules, new MutableInt());
        }
        
        _propertiesRules = propertiesRules;
        _rulesMatches = rulesMatches;
    }
    
    private void resetRulesMatches() {
        Map<ExtractionRules, MutableInt> rulesMatches = getRulesMatches();
        
        for (MutableInt matches : rulesMatches.values()) {
            matches.setValue(0);
        }
    }

    /**
     * On a read error it logs, returns false and leaves both maps unchanged. A newly added file
     * starts with a score of 0.
     */
    public boolean addRuleFile(File file) {

        Map<String, ExtractionRules> propertiesRules = getPropertiesRules();
        Map<ExtractionRules, MutableInt> rulesMatches = getRulesMatches();
        ExtractionRules extractionRules = new ExtractionRules();
        try {
            LinkedProperties props = new LinkedProperties();
            props.load(new FileInputStream(file));
            extractionRules.loadRules(props);
        } catch (IOException ex) {
            _logger.warn(String.format(Messages.getString("ContentDetection.0"), new Object[] { file.getAbsolutePath() }));
            return false;
        }

        propertiesRules.put(file.getAbsolutePath(), extractionRules);
        rulesMatches.put(extractionRules, new MutableInt(0));
        return true;
    }

    public boolean removeAllRuleFiles() {
        Map<String, ExtractionRules> propertiesRules = getPropertiesRules();
        Map<ExtractionRules, MutableInt> rulesMatches = getRulesMatches();
        propertiesRules.clear();
        rulesMatches.clear();
        return true;
    }
    
    /**
     * A null or unknown file removes nothing, and true is returned either way.
     */
    public boolean removeRuleFile(File ruleFile) {
        Map<String, ExtractionRules> propertiesRules = getPropertiesRules();
        Map<ExtractionRules, MutableInt> rulesMatches = getRulesMatches();
        // rule files are keyed by their absolute path
        ExtractionRules extractionRules = ruleFile != null ? propertiesRules.remove(ruleFile.getAbsolutePath()) : null;
        
        rulesMatches.remove(extractionRules);
        return true;
    }
    
    /**
     * New weights apply from the next supports call. With the defaults, one header hit (4096)
     * outweighs 4095 paragraph matches, and an extension match counts as 1024 of them.
     */
    public void setExtensionMatchValue(int extensionMatchValue) {
        _extensionMatchValue = extensionMatchValue;
    }

    public void setHeaderMatchValue(int headerMatchValue) {
        _headerMatchValue = headerMatchValue;
    }

    public int getExtensionMatchValue() {
        return _extensionMatchValue;
    }
    
    public int getHeaderMatchValue() {
        return _headerMatchValue;
    }
    
    private Map<String, ExtractionRules> getPropertiesRules() {
        return _propertiesRules;
    }

    private Map<ExtractionRules, MutableInt> getRulesMatches() {
        return _rulesMatches;
    }

    private Map<String, ExtractionRules> _propertiesRules;
    private Map<ExtractionRules, MutableInt> _rulesMatches;
    
    private int _headerMatchValue = 4096;
    private int _extensionMatchValue = 1024;
}
