/*
 * Picks which registered XML rules file matches a document. Each rules file is loaded into an
 * XmlRules object and stored twice, both in insertion order: by absolute path in _rulesFiles, and
 * with a mutable score in _rulesScores. supports parses the input once and sets the score of every
 * matching rules object in the chosen subset to Integer.MAX_VALUE. It then takes the highest
 * score, maps that rules object back to its path, and resets every score to zero for the next
 * call.
 */
package org.brarimex.filters3.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extractor.xml2.XmlRules;
import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.parser.Parser;
import org.brarimex.foundation3.encoding.CharsetPrinter;

/**
 * A class which holds a number of XML rules files against which an input
 * document is tested for possible support.
 * 
 */
public class ContentDetectionXml {
  private final static Log _logger =
    LogFactory.getLog(ContentDetectionXml.class);

  private Map<String, XmlRules> _rulesFiles = new LinkedHashMap<String, XmlRules>();
  /**
   * Scores are only ever 0 or Integer.MAX_VALUE, and they mean something only inside a single
   * supports call.
   */
  private Map<XmlRules, MutableInt> _rulesScores =
    new LinkedHashMap<XmlRules, MutableInt>();

  /**
   * 
   * @param propertiesFiles
   *          The rules files to test documents against.
   */
  public ContentDetectionXml(List<File> propertiesFiles) {
    initializeInternal(propertiesFiles);
  }

  /**
   * A null list registers nothing; files are added in list order, and one that fails to load is
   * skipped with a warning.
   */
  private void initializeInternal(List<File> ruleFiles) {
    if (ruleFiles == null) {
      return;
    }

    for (File file : ruleFiles) {
      addRuleFile(file);
    }
  }

  /**
   * Loads one rules file by passing its absolute path to XmlRules.loadRules as the
   * extractor.xml.xmlrules property. If loading throws ExtractorException, it logs and returns
   * false; otherwise it registers the rules with a zero score and returns true.
   */
  public boolean addRuleFile(File file) {

    XmlRules rules = new XmlRules();
    try {
      Properties props = new Properties();
      props.setProperty("extractor.xml.xmlrules", file.getAbsolutePath());
      rules.loadRules(props);
    } catch (ExtractorException ex) {
      _logger.warn(String.format(Messages.getString("ContentDetection.2"),
                                 file.getAbsolutePath(), ex.getMessage()));
      return false;
    }

    _rulesFiles.put(file.getAbsolutePath(), rules);
    _rulesScores.put(rules, new MutableInt(0));

    return true;
  }

  public boolean removeAllRuleFiles() {
    _rulesFiles.clear();
    _rulesScores.clear();
    return true;
  }

  /**
   * Looks the rules up by absolute path and returns true even when that path was never registered,
   * in which case both removals change nothing.
   */
  public boolean removeRuleFile(File ruleFile) {
    XmlRules rules = _rulesFiles.remove(ruleFile.getAbsolutePath());
    _rulesScores.remove(rules);

    return true;
  }

  /**
   * 
   * @param file
   *          The input file for which support is tested.
   * @param propertiesSubset
   *          A subset of all set rules files against which the file is tested.
   *          May be <b>null</b> or <b>empty</b>, in which case all are used.
   * @return The best scored rule file information, or <b>null</b>.
   */
  public ContentDetectionInfo supports(File file, List<File> propertiesSubset) {
    ContentDetectionInfo result = null;

    if (file.exists()) {
      analyzeContent(file, propertiesSubset);
      // The reset has to come after getBestScore, because the scores are shared instance state
      // that the next call would otherwise read.
      result = getBestScore();
      resetScores();
    }

    return result;
  }

  private void analyzeContent(File file, List<File> rulesFilesSubset) {
    Document doc;

    Reader reader = null;
    FileInputStream fs = null;
    // Any failure while guessing the encoding, opening or parsing returns early with every score
    // still zero, so getBestScore then reports a score of 0.
    try {
      String encoding = new CharsetPrinter().guessEncoding(file);

      fs = new FileInputStream(file);
      reader = new InputStreamReader(fs, encoding);
      doc = new Parser().parse(reader);
    } catch (Throwable ex) {
      return;
    } finally {
      IOUtils.closeQuietly(fs);
      IOUtils.closeQuietly(reader);
    }

    try {

      for (Map.Entry<XmlRules, MutableInt> entry : _rulesScores.entrySet()) {

        MutableInt score = entry.getValue();
        XmlRules rules = entry.getKey();

        if (inSubset(rules, rulesFilesSubset)) {

          // a matching ruleset gives the highest possible score
          if (rules.findRulesetForDocument(doc) != null) {
            score.setValue(Integer.MAX_VALUE);
          }
        }
      }
    } catch (Throwable ex) {
      return;
    }
  }

  private ContentDetectionInfo getBestScore() {
    ContentDetectionInfo result = null;

    String ruleFile = null;
    XmlRules rules = null;

    int bestScore = 0;
    for (Map.Entry<XmlRules, MutableInt> entry : _rulesScores.entrySet()) {
      int value = entry.getValue().intValue();
      // Because of >=, later entries win ties: with rules A then B both at 0 the result is B with
      // score 0, and with both matching it is B with Integer.MAX_VALUE. With nothing registered
      // the result is null.
      if (value >= bestScore) {
        bestScore = value;
        rules = entry.getKey();
      }
    }

    for (Map.Entry<String, XmlRules> entry : _rulesFiles.entrySet()) {
      XmlRules temp = entry.getValue();
      if (temp.equals(rules)) {
        ruleFile = entry.getKey();
        result = new ContentDetectionInfo();
        result.setRuleFile(ruleFile);
        result.setScore(bestScore);
        break;
      }
    }

    return result;
  }

  private boolean inSubset(XmlRules extractionRules,
                           List<File> rulesFilesSubset) {
    if (CollectionUtils.isEmpty(rulesFilesSubset)) {
      return true;
    }

    File propertiesFile = null;
    for (Map.Entry<String, XmlRules> entry : _rulesFiles.entrySet()) {
      XmlRules temp = entry.getValue();
      if (extractionRules.equals(temp)) {
        propertiesFile = new File(entry.getKey());
        break;
      }
    }

    // File.equals compares path strings, so a subset entry must carry the same absolute path that
    // was registered; a relative File naming the same file does not match.
    return rulesFilesSubset.contains(propertiesFile);
  }

  private void resetScores() {
    for (MutableInt score : _rulesScores.values()) {
      score.setValue(0);
    }
  }

}
