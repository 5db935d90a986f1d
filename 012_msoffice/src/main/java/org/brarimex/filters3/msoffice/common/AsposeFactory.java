/*
 * Creates Aspose Words documents, Slides presentations, Cells workbooks and Diagram objects from a
 * stream, a path or nothing, and applies a licence for each Aspose product. Every create method
 * turns any exception from the library into a RuntimeException with a localized message from
 * Messages, so callers handle no checked exceptions. Each licence setter stores its License object
 * in a field that package code reads back through the getters. Each setter also closes the stream
 * it is given, so the caller hands over ownership of that stream. setLicenseFile applies one
 * licence file to Words, Slides and Cells only.
 */
package org.brarimex.filters3.msoffice.common;

import com.aspose.cells.License;
import com.aspose.cells.Workbook;
import com.aspose.diagram.Diagram;
import com.aspose.words.LoadOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AsposeFactory {
	public static final String ASPOSE_LICENSE = "/aspose.license";
	public static final String ASPOSE_LICENSE_OLD = "/aspose.license.old";
	private License _cellsLicence;
	private com.aspose.slides.License _slidesLicence;
	private com.aspose.words.License _wordLicense;
	private com.aspose.diagram.License _diagramLicense;
	private com.aspose.imaging.License _imgLicence;

	/**
	 * The stream is passed to Aspose as is and is not closed here, so the caller still owns it.
	 */
	public Diagram createDiagramInstance(InputStream stream) {
		try {
			return new Diagram(stream);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.4"), e);
		}
	}

	public com.aspose.words.Document createDocumentInstance() {
		try {
			return new com.aspose.words.Document();
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.0"), e);
		}
	}

	public com.aspose.words.Document createDocumentInstance(InputStream stream) {
		try {
			LoadOptions loadOptions = new LoadOptions();
			// With this load option, Aspose Words converts equation shapes into Office Math
			// objects while it loads the document; the path overload below uses the same option,
			// but the empty-document overload does not.
			loadOptions.setConvertShapeToOfficeMath(true);
			return new com.aspose.words.Document(stream, loadOptions);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.0"), e);
		}
	}

	public com.aspose.words.Document createDocumentInstance(String documentPath) {
		try {
			LoadOptions loadOptions = new LoadOptions();
			loadOptions.setConvertShapeToOfficeMath(true);
			return new com.aspose.words.Document(documentPath, loadOptions);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.0"), e);
		}
	}

	public com.aspose.slides.Presentation createPresentationInstance() {
		try {
			return new com.aspose.slides.Presentation();
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.1"), e);
		}
	}

	public com.aspose.slides.Presentation createPresentationInstance(InputStream stream) {
		try {
			return new com.aspose.slides.Presentation(stream);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.1"), e);
		}
	}

	public com.aspose.slides.Presentation createPresentationInstance(String presentationPath) {
		try {
			return new com.aspose.slides.Presentation(presentationPath);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.1"), e);
		}
	}

	public Workbook createWorkbookInstance(InputStream inputStream) {
		try {
			// This is a JVM-wide system property, and it is set again on every call, before the
			// Workbook is built from the stream.
			System.setProperty("Aspose.Cells.Disable", "SunFontManager");
			Workbook workbook = new Workbook(inputStream);
			return workbook;
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.2"), e);
		}
	}

	/**
	 * The finally block closes the stream whether or not the licence was accepted; if close fails,
	 * its RuntimeException replaces any licence error thrown in the try block.
	 */
	public void setCellsLicenseFile(InputStream inputStream) {
		try {
			_cellsLicence = new License();
			_cellsLicence.setLicense(inputStream);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.3"), e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	public void setDiagramLicenseFile(InputStream inputStream) {
		try {
			_diagramLicense = new com.aspose.diagram.License();
			_diagramLicense.setLicense(inputStream);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.3"), e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	public void setImageLicenseFile(InputStream inputStream) {
		try {
			_imgLicence = new com.aspose.imaging.License();
			_imgLicence.setLicense(inputStream);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.3"), e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	/**
	 * Three separate streams are opened because each setter closes the stream it receives. If the
	 * file is missing, the FileNotFoundException is wrapped in a RuntimeException. If a later
	 * setter fails, the licences set before it stay applied.
	 */
	public void setLicenseFile(File licenseFile) {
		try {
			setWordLicenseFile(new java.io.FileInputStream(licenseFile));
			setSlidesLicenseFile(new java.io.FileInputStream(licenseFile));
			setCellsLicenseFile(new java.io.FileInputStream(licenseFile));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike the other setters, this one lets an IOException from close propagate as a checked
	 * exception instead of wrapping it.
	 */
	public void setSlidesLicenseFile(InputStream licenseFile) throws IOException {
		try {
			_slidesLicence = new com.aspose.slides.License();
			_slidesLicence.setLicense(licenseFile);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.3"), e);
		} finally {
			if (licenseFile != null)
				licenseFile.close();
		}
	}

	public void setWordLicenseFile(InputStream inputStream) {
		try {
			_wordLicense = new com.aspose.words.License();
			_wordLicense.setLicense(inputStream);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("AsposeFactory.3"), e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	/**
	 * These getters return null until the matching setter has run; the diagram and imaging
	 * licences can only be set through their own setters.
	 */
	License getCellsLicence() {
		return _cellsLicence;
	}

	com.aspose.diagram.License getDiagramLicense() {
		return _diagramLicense;
	}

	com.aspose.imaging.License getImageLicence() {
		return _imgLicence;
	}

	com.aspose.slides.License getSlidesLicence() {
		return _slidesLicence;
	}

	com.aspose.words.License getWordLicense() {
		return _wordLicense;
	}
}
