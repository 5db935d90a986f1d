/*
 * Registers MIF as a filter service. It wires a MifDocumentWriter and a MifDocumentAligner into
 * AbstractFilterService for queue-based processing. It also provides direct whole-file methods:
 * createXliffDocument extracts a MIF into an XliffDocument with a FramemakerFilter, and align
 * merges an XliffDocument back into a MIF with a FramemakerAligner. Both methods open the source
 * file themselves and close it in a finally block. Both wrap every failure in
 * FilterServiceException. The remaining methods describe the format: the datatype, extension,
 * display name, configuration options and content detection.
 */
package org.brarimex.filters3.framemaker.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.framemaker.ContentDetectionHelper;
import org.brarimex.filters3.framemaker.FramemakerAligner;
import org.brarimex.filters3.framemaker.FramemakerFilter;
import org.brarimex.filters3.framemaker.Messages;
import org.brarimex.filters3.framemaker.util.MIFConfigReader;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * <p>
 * Filter service implementation for MIF files.
 * </p>
 */
public class MifFilterServiceImpl extends AbstractFilterService implements MIFConstants
{

    /**
     * A single static map filled once in the static block; getPrettyNameExtensionPairs returns
     * this same instance on every call.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;

    static
    {
        PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
        PRETTY_NAME_EXTENSION_PAIRS.put("Maker Interchange Format (*.mif)", "mif");
    }


    public MifFilterServiceImpl()
    {
        // Each service instance gets its own writer and aligner objects.
        super(new MifDocumentWriter(), new MifDocumentAligner());
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#align(File , XliffDocument , File , Configuration , XliffNotificationListener)
     */
    @Override
    public void align(final File sourceFile,
            final XliffDocument xliffDocument,
            File targetFile,
            Configuration configuration,
            final XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException
    {

        if (xliffDocument == null)
        {
            throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.0")); //$NON-NLS-1$
        }

        // A sourceFile that is given is used as is. Only the fallback path taken from the
        // document's original file name is checked for existence.
        File theSourceFile = sourceFile;
        if (theSourceFile == null)
        {
            theSourceFile = new File(xliffDocument.getOriginalFile());
            if (!theSourceFile.exists())
            {
                throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.1")); //$NON-NLS-1$
            }
        }

        if (targetFile == null)
        {
            throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.2")); //$NON-NLS-1$
        }

        FileInputStream sourceInputStream = null;

        try
        {
            sourceInputStream = new FileInputStream(theSourceFile);

            FramemakerAligner framemakerAligner = new FramemakerAligner(sourceInputStream, xliffDocument, configuration,
                            null);

            // The listener is registered before align so that it receives notifications during
            // alignment and writing. It is unregistered only after the steps succeed.
            framemakerAligner.registerListener(listener);
            framemakerAligner.align();
            framemakerAligner.writeAlignedDocument(targetFile);
            framemakerAligner.dispose();
            framemakerAligner.unregisterListener(listener);

        }
        catch (Exception ex)
        {
            // Any checked or runtime exception from opening, aligning or writing surfaces as
            // FilterServiceException; errors that are not Exceptions pass through unwrapped.
            throw new FilterServiceException(ex);
        }
        finally
        {
            IOUtils.closeQuietly(sourceInputStream);
        }
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#createXliffDocument(File
     *      , File , Locale , Locale , Configuration , Integer,
     *      XliffNotificationListener)
     */
    @Override
    public XliffDocument createXliffDocument(File sourceFile,
            File targetXliffFile,
            Locale sourceLocale,
            Locale targetLocale,
            Configuration configuration,
            Integer paragraphsPerPage,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException
    {
        if (sourceFile == null)
        {
            throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.3")); //$NON-NLS-1$
        }

        if (targetXliffFile == null)
        {
            throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.4")); //$NON-NLS-1$
        }

        // targetLocale is not checked and may be null; it is passed straight to FramemakerFilter.
        if (sourceLocale == null)
        {
            throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.5")); //$NON-NLS-1$
        }

        FileInputStream sourceInputStream = null;

        try
        {
            sourceInputStream = new FileInputStream(sourceFile);
            FramemakerFilter framemakerFilter = new FramemakerFilter(configuration, sourceFile.getAbsolutePath(),
                            sourceInputStream, sourceLocale, targetLocale);
            framemakerFilter.registerListener(listener);
            // paragraphsPerPage goes to write as given. The XLIFF file is saved only after write
            // finishes.
            framemakerFilter.write(paragraphsPerPage);
            framemakerFilter.save(targetXliffFile);
            framemakerFilter.dispose();
            framemakerFilter.unregisterListener(listener);

            // The document is returned after dispose has already been called on the filter.
            return framemakerFilter.getXliffDocument();
        }
        catch (Throwable th)
        {
            // Unlike align, this catches Throwable, so errors are wrapped in
            // FilterServiceException as well.
            throw new FilterServiceException(th);
        }
        finally
        {
            IOUtils.closeQuietly(sourceInputStream);
        }
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#getDatatype()
     */
    @Override
    public String getDatatype()
    {
        // The datatype is produced by normalizeDatatype rather than the raw mif string, so it
        // matches what XliffDatatypeEnum uses elsewhere.
        return XliffDatatypeEnum.normalizeDatatype("mif");
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#getPossibleConfigurations()
     */
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        return MIFConfigReader.getMIFFilterConfigurations();
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#getPossibleSystemConfigurations()
     */
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations()
    {
        // No system-level options exist; a new empty map is returned on each call.
        return new HashMap<String, ConfigurationValueHolder>();
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#getPrettyNames()
     */
    @Override
    public List<String> getPrettyNames()
    {
        List<String> prettyNames = new ArrayList<String>();
        prettyNames.add("Maker Interchange Format (*.mif)");
        return prettyNames;
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#getSupportedExtensions()
     */
    @Override
    public List<String> getSupportedExtensions()
    {
        List<String> extensions = new ArrayList<String>();
        extensions.add("mif");
        return extensions;
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#getPrettyNameExtensionPairs()
     */
    @Override
    public Map<String, String> getPrettyNameExtensionPairs()
    {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }


    /**
     * @see org.brarimex.filters3.filterservice.FilterService#isClonable()
     */
    @Override
    public boolean isClonable()
    {
        // Returning false here means callers obtain new instances through getNewInstance.
        return false;
    }


    /**
     * @see org.brarimex.filters3.filterservice.ContentDetector#supports(File,
     *      List)
     */
    @Override
    public ContentDetectorInfo<FilterService> supports(File file, List<File> ruleFiles)
    {
        // Returns null when ContentDetectionHelper rejects the file. ruleFiles is not consulted.
        ContentDetectorInfo<FilterService> info = null;

        if (ContentDetectionHelper.mifFilterSupports(file))
        {
            // A match is reported with Integer.MAX_VALUE as the first constructor argument, and
            // with this service as the filter.
            info = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
            info.setPrettyName("Maker Interchange Format (*.mif)");
            info.setExtension("mif");
        }

        return info;
    }


    @Override
    public ContentDetector<FilterService> getNewInstance()
    {
        MifFilterServiceImpl f = new MifFilterServiceImpl();
        return f;
    }
}
