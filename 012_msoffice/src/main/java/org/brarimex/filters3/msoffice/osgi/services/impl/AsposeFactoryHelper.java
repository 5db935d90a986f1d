/*
 * Lazily builds one shared AsposeFactory whose licenses come from classpath resources.
 * getAsposeFactory checks the field without locking, and createAsposeFactory repeats the null
 * check while holding the class lock. loadLicenseFile opens five streams into static fields. Each
 * licensing setter then reads one stream, and all five are closed before the finished factory is
 * stored in the field.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import java.io.IOException;
import java.io.InputStream;

import org.brarimex.filters3.msoffice.common.AsposeFactory;

public class AsposeFactoryHelper {

	private static AsposeFactory _asposeFactory = null;
	
	private static InputStream _wordInput = null;
	private static InputStream _slidesInput = null;
	private static InputStream _excelInput = null;
	private static InputStream _diagramInput = null;
	private static InputStream _imgInput = null;
	
	public static AsposeFactory getAsposeFactory() {
		if (_asposeFactory == null) {
			createAsposeFactory();
		}
		
		return _asposeFactory;
	}
	
	private static synchronized void createAsposeFactory() {
		if (_asposeFactory == null) {
			loadLicenseFile();
			
			// The factory is built in a local variable and assigned to the field only after every
			// license is set and every stream is closed, so a failure at any step leaves
			// _asposeFactory null.
			final AsposeFactory tempAsposeFactory = new AsposeFactory();
			
			try {
				tempAsposeFactory.setSlidesLicenseFile(_slidesInput);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			tempAsposeFactory.setWordLicenseFile(_wordInput);
			tempAsposeFactory.setCellsLicenseFile(_excelInput);
			tempAsposeFactory.setDiagramLicenseFile(_diagramInput);
			tempAsposeFactory.setImageLicenseFile(_imgInput);
			
			try {
				_slidesInput.close();
				_wordInput.close();
				_excelInput.close();
				_diagramInput.close();
				_imgInput.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			_asposeFactory = tempAsposeFactory;
		}
	}
	
	static void loadLicenseFile() {
		// Only _wordInput is checked, because all five streams are opened together.
		if (_wordInput == null) {
			_wordInput = AsposeFactoryHelper.class.getResourceAsStream("/aspose.license");
			_slidesInput = AsposeFactoryHelper.class.getResourceAsStream("/aspose.license");
			_excelInput = AsposeFactoryHelper.class.getResourceAsStream("/aspose.license");
			_diagramInput = AsposeFactoryHelper.class.getResourceAsStream("/aspose.license.old");
			_imgInput = AsposeFactoryHelper.class.getResourceAsStream("/aspose.license.old");
		}
	}
	
	private AsposeFactoryHelper() {
		// prevent instantiation with a private constructor
	}
}
