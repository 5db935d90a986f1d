package org.brarimex.filters3.filtermanager;

import org.brarimex.filters3.filterservice.ContentDetector;

/**
 * 
 * An utility callback interface to use together with content detectors
 * discovery.
 */
public interface ValidationCallback<T extends ContentDetector<T>> {
  /**
   * Validates the provided content detector i.e. from the content detector
   * discovery.
   * 
   * @return true if the validation was positive, false otherwise
   */
  boolean validate(ContentDetector<T> contentDetector);
}
