package org.brarimex.filters3.filtermanager;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.filterservice.ContentDetector;

/**
 * A special OSGi filter manager that provides additional methods necessary for
 * OSGi infrastructure.
 * 
 * It extends the standard FilterManagerService interface with all its
 * functionality and adds additional methods necessary to work on OSGi
 * platform.<br/>
 * Please check FilterManagerService documentation for more details about the
 * filter manager service.
 * 
 * @param <T>
 *          - generic for implementing content detector classes
 */
public interface FilterManagerServiceOSGi<T extends ContentDetector<T>> extends FilterManagerService<T> {
  /**
   * Clones using already existing configuration.
   * 
   * @param configuration
   *          - configuration to be used for content detector building.
   * @param contentDetectorToIgnore
   *          - a special content detector to be ignored.
   * @return the cloned instance
   */
  T clone(Configuration configuration, T contentDetectorToIgnore);

  /**
   * Registers content detector to be used by the filter manager.
   * 
   * @param contentDetector
   *          - instance to get merged here
   */
  void registerContentDetectorService(ContentDetector<T> contentDetector);

  /**
   * Unregisters content detector from the filter manager.
   * 
   * @param contentDetector
   *          - instance to get unmerged from here
   */
  void unregisterContentDetectorService(ContentDetector<T> contentDetector);
}
