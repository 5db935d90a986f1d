package org.brarimex.filters3.filtermanager;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;

/**
 * 
 * This is the manager that holds all your filter services.
 * 
 * It provides means to register and unregister content detectors and also it
 * gives possibility to ask it for a detector for a particular file.
 * 
 * This is an interface. A simple implementation is FilterManagerImpl that just
 * does what it is expected from it; an OSGi variant is described by
 * FilterManagerServiceOSGi.
 * 
 * @param <T>
 *            - generic for implementing content detector classes
 */
public interface FilterManagerService<T extends ContentDetector<T>> {
  /**
   * Returns a content detector support for the file specified as the source
   * file. No validation callback is used.
   * 
   * @param sourceFile
   *          - original file
   * @param subRules
   *          - sep rules
   * 
   * @return - an instance of found content detector or <code>null</code> if
   *         none was found that supports the file
   */
  ContentDetectorInfo<T> getContentDetector(File sourceFile, List<File> subRules);

  /**
   * Returns a content detector support for the file specified as the source
   * file.
   * 
   * @param sourceFile
   *          - original file
   * @param subRules
   *          - sep rules
   * 
   * @param callback
   *          - callback to validate if the found content detector can be used
   *          for the file.
   * 
   * @return - an instance of found content detector or <code>null</code> if
   *         none was found that supports the file
   */
  ContentDetectorInfo<T> getContentDetector(File sourceFile, List<File> subRules, ValidationCallback<T> callback);

  /**
   * Returns processor content detector for specified datatype. Only one
   * instance can be returned here.
   * 
   * @param datatype
   *          - datatype to look up
   * @return - processor content detector
   */
  T getContentDetectorByDatatype(String datatype);

  /**
   * Finds content detector by pretty name. The search if done on pretty names
   * that are registered in the registered content detectors.
   * 
   * If a content detector cannot be found <code>null</code> is returned.
   * 
   * @param prettyName
   *          - pretty name to look up
   * @return - found content detector registered with the pretty name
   */
  T getContentDetectorByPrettyName(String prettyName);

  /**
   * Gets all content detectors that support the source + sub-rule file based on
   * their extensions and internal processing algorithms, moreover also are
   * acknowledged by the callback's method. The return is a list of
   * {@link ContentDetectorInfo} objects which is a structure holding the
   * content detector and a mapping to all files filter should process to get
   * the best result for file converting.
   * 
   * @param sourceFile
   *          - source file to be used with one of available content detectors
   * @param subRules
   *          - list of sub rules presented as Files to be used as context
   * @param callback
   *          - callback that has to return true to acknowledge a content
   *          detector. Can be null if no such ack. is needed.
   * 
   * @return a list of found content detectors that support the file
   */
  List<ContentDetectorInfo<T>> getContentDetectors(File sourceFile, List<File> subRules, ValidationCallback<T> callback);

  /**
   * Gets all possible configurations for all registered content detectors.
   * 
   * @return map of {@link ConfigurationValueHolder}
   */
  Map<String, ConfigurationValueHolder> getPossibleContentDetectorsConfigurations();

  /**
   * Gets pretty name to extension map from all registered content detectors.
   * 
   * @return - a map where key is the extension and the value is "pretty name"
   *         for this extension
   */
  Map<String, String> getPrettyNameExtensionPairs();

  /**
   * Return list of registered content detectors
   */
  List<T> getRegisteredContentDetectors();

  /**
   * Returns list of all the file extensions that are supported in order to be
   * processed.
   * <p>
   * It's based on the registered content detectors list - they return the
   * extensions.
   * 
   * @return a list of extensions used for whole application or empty list
   */
  List<String> getSupportedExtensions();

  /**
   * Returns list of all pretty extension names that are registered.
   * 
   * The values are taken automatically from all the registered content
   * detectors.
   */
  List<String> getSupportedExtensionsPrettyNames();

  /**
   * Registers content detector. This gives possibility to be used by the client
   * code then.
   * 
   * @param contentDetector
   *          - instance to get merged here
   */
  void registerContentDetector(T contentDetector);

  /**
   * Unregisters all occurrences of a content detector instance.
   * 
   * @param contentDetector
   *          - instance to get unmerged from this filter manager
   */
  void unregisterAllContentDetectorOccurences(T contentDetector);

  /**
   * Unregisters content detector. This will make it unavailable for the client
   * code then.
   * 
   * @param contentDetector
   *          - instance to get unmerged from this filter manager
   */
  void unregisterContentDetector(T contentDetector);
}
