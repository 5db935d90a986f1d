package org.brarimex.filters3.pdf.activator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

//####################################################################################################################
//	CLASSES
//####################################################################################################################
/**
 * The bundle activator of the PDF filter: keeps the context the bundle is started with, whose data area holds the
 * files the filter extracts.
 */
public class Activator
	implements
	BundleActivator {

	// ================================================================================================================
	//	STATIC FIELD VALUES
	// ================================================================================================================
	/**
	 * The context of the running bundle, null while it is stopped.
	 */
	private static BundleContext _context;

	// ================================================================================================================
	//	GETTERS
	// ================================================================================================================
	/**
	 * @return the context the bundle was started with, or null when it is not started.
	 */
	public static BundleContext getContext() {

		return _context;
	}

	// ================================================================================================================
	//	BundleActivator implementation
	// ================================================================================================================
	@Override
	public void start(
		BundleContext bundleContext )
		throws Exception {

		// The context is kept in a static field so any class of the bundle can reach it through
		// getContext without an Activator instance. The last started instance wins.
		Activator._context = bundleContext;
	}

	@Override
	public void stop(
		BundleContext bundleContext )
		throws Exception {

		// Cleared on stop so that getContext returns null, as its contract says, rather than a
		// context OSGi no longer treats as valid.
		Activator._context = null;
	}
}
