package org.brarimex.filters3.filtermanager.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.filtermanager.FilterManagerServiceOSGi;
import org.brarimex.filters3.filtermanager.ValidationCallback;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;

/**
 * Adds service-style registration on top of FilterManagerImpl; registered detectors act as
 * singletons and callers receive fresh instances made by getNewInstance.
 */
public class FilterManagerOSGiImpl<T extends ContentDetector<T>>
		extends FilterManagerImpl<T> implements FilterManagerServiceOSGi<T> {

	/*
	 * A map of the supported extension to the instance of content detector that
	 * support those extensions.
	 */
	private Map<String, List<ContentDetector<T>>> _contentDetectorsSupportedExtensionsMap = new HashMap<String, List<ContentDetector<T>>>();

	/*
	 * A map of the registered instances of content detector's instances to the
	 * content detector's singleton (as a card-boarded type).
	 */
	private Map<T, ContentDetector<T>> _registeredContentDetectors = new HashMap<T, ContentDetector<T>>();

	@Override
	public T clone(Configuration configuration, T filterInstance) {

		T result;

		// A filterInstance that was never registered yields null here, and the getNewInstance call
		// then throws NullPointerException.
		ContentDetector<T> contentDetector = getContentDetectorMap().get(
				filterInstance);

		// get a new instance of content detector
		@SuppressWarnings("unchecked")
		T newInstance = (T) contentDetector.getNewInstance();
		result = newInstance;

		// initialize the content detection configuration of the new instance
		result.initializeContentDetection(configuration);

		return result;
	}

	@Override
	public ContentDetectorInfo<T> getContentDetector(File sourceFile,
			List<File> subRules) {
		return getContentDetector(sourceFile, subRules, null);
	}

	@Override
	public ContentDetectorInfo<T> getContentDetector(File sourceFile,
			List<File> subRules, ValidationCallback<T> callback) {

		// find a card-boarded instance of the singleton
		ContentDetectorInfo<T> contentDetectorInfo = super.getContentDetector(
				sourceFile, subRules, callback);

		if (contentDetectorInfo == null) {
			return null;
		}

		// get the singleton content detector
		T oldDetector = contentDetectorInfo.getContentDetector();

		// get a new instance of Content Detector
		@SuppressWarnings("unchecked")
		T newDetector = (T) oldDetector.getNewInstance();

		// initialize the newly created Content detector instance
		newDetector.initializeContentDetection(oldDetector
				.getContentDetectionConfiguration());

		// also set the initialized Content Detector in the contentDetectorInfo
		contentDetectorInfo.setContentDetector(newDetector);

		// check to see if the newly created content detector supports the
		// file.
		newDetector.supports(sourceFile, subRules);

		return contentDetectorInfo;
	}

	public T getNewFilterInstance(T filterInstance) {
		ContentDetector<T> contentDetector = getContentDetectorMap().get(
				filterInstance);

		// get a new instance of content detector
		@SuppressWarnings("unchecked")
		T result = (T) contentDetector.getNewInstance();

		return result;
	}

	/*
	 * @see
	 * org.brarimex.filters3.filtermanager.FilterManagerServiceOSGi#registerContentDetectorService
	 * (ContentDetector)
	 */
	@Override
	public synchronized void registerContentDetectorService(
			ContentDetector<T> newContentDetector) {

		boolean registered = false;

		if (newContentDetector != null) {
			Object objectNewContentDetector = newContentDetector;
			// The argument is viewed as Object first so the instanceof test and the unchecked cast
			// to T compile; any non-null argument passes this test, so the exception below is
			// reached only for null.
			if (objectNewContentDetector instanceof ContentDetector<?>) {
				@SuppressWarnings("unchecked")
				T newContentDetectorCasted = (T) objectNewContentDetector;
				// Registration with the parent manager comes first, so a detector is visible to
				// super.getContentDetector before its extensions and instance mapping are recorded
				// here.
				registerContentDetector(newContentDetectorCasted);

				List<String> contentDetectorSupportedExtensions = newContentDetectorCasted
						.getSupportedExtensions();

				// update the supported extensions
				addContentDetector(newContentDetector,
						contentDetectorSupportedExtensions);

				// also add the <new card-boarded instance --> Content Detector
				// instance> pair to the map
				getContentDetectorMap().put(newContentDetectorCasted,
						newContentDetector);

				registered = true;
			}
		}

		if (!registered) {
			throw new RuntimeException(
					Messages.getString("FilterManagerOSGiImpl.0"));
		}
	}

	/*
	 * @see
	 * org.brarimex.filters3.filtermanager.FilterManagerServiceOSGi#unregisterContentDetectorService
	 * (ContentDetector)
	 */
	@Override
	public synchronized void unregisterContentDetectorService(
			ContentDetector<T> oldContentDetector) {
		// A null argument is ignored silently here, while registration throws; the argument itself
		// is the instance registerContentDetectorService put into the maps.
		if (oldContentDetector != null) {
			Object objectOldContentDetector = oldContentDetector;
			if (objectOldContentDetector instanceof ContentDetector<?>) {
				@SuppressWarnings("unchecked")
				T oldContentDetectorCasted = (T) objectOldContentDetector;
				unregisterContentDetector(oldContentDetectorCasted);

				List<String> contentDetectorSupportedExtensions = oldContentDetectorCasted
						.getSupportedExtensions();

				// update the supported extensions
				removeContentDetector(oldContentDetector,
						contentDetectorSupportedExtensions);

				// also remove the instance mapping of the content detector
				getContentDetectorMap().remove(oldContentDetectorCasted);
			}
		}
	}

	/*
	 * Adds the content detector instance into the set of registered content
	 * detectors
	 * 
	 * @param contentDetector
	 *            A content detector instance
	 * @param supportedExtensions
	 *            The list of extensions supported by the content detector
	 */
	private void addContentDetector(ContentDetector<T> contentDetector,
			List<String> supportedExtensions) {
		Map<String, List<ContentDetector<T>>> contentDetectorMap = _contentDetectorsSupportedExtensionsMap;

		// Registering the same detector twice adds it twice to each extension list, because lists
		// allow duplicates.
		for (String extension : supportedExtensions) {
			List<ContentDetector<T>> extensionList = contentDetectorMap
					.get(extension);
			if (extensionList == null) {
				// create an empty list
				extensionList = new ArrayList<ContentDetector<T>>();
				contentDetectorMap.put(extension, extensionList);
			}
			extensionList.add(contentDetector);
		}
	}

	/*
	 * Returns the mapping of Content detector's instances to the singleton type
	 * (card boarded)
	 * 
	 * @return A map
	 */
	private Map<T, ContentDetector<T>> getContentDetectorMap() {
		return _registeredContentDetectors;
	}

	/*
	 * Removes a content detector instance from the list of registered content
	 * detector
	 * 
	 * @param contentDetector The content detector instance
	 * 
	 * @param supportedExtensions A list of the supported extensions
	 */
	private void removeContentDetector(ContentDetector<T> contentDetector,
			List<String> supportedExtensions) {
		Map<String, List<ContentDetector<T>>> contentDetectorMap = _contentDetectorsSupportedExtensionsMap;

		for (String extension : supportedExtensions) {
			List<ContentDetector<T>> extensionList = contentDetectorMap
					.get(extension);

			// An extension with no list is skipped; a list left empty is dropped so the map holds
			// no empty entries.
			if (CollectionUtils.isNotEmpty(extensionList)) {
				extensionList.remove(contentDetector);
				if (CollectionUtils.isEmpty(extensionList)) {
					contentDetectorMap.remove(extension);
				}
			}
		}
	}
}
