/*
 * A command-line host that parses -s, -t and -c, registers the filter services listed in
 * registerServices through a FilterManagerImpl subclass and asks the manager which service claims
 * the file. It then converts the file or aligns it, depending on whether a TXLF follows it. The
 * subclass hands the loaded settings to each service in registerContentDetector before passing the
 * service on, so every registered service is initialized before detection runs. It exits with 0 on
 * success, 1 for a usage error and 3 when no service claims the file. It exits with 2 when the
 * settings file fails to load or when conversion or alignment throws. All messages go to standard
 * error.
 */
package org.brarimex.filters3.example;

import java.io.File;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * The host's part, and no more: registers every filter service of the build with a
 * FilterManagerImpl, finds the one for the given file, converts it to {@code <file>.txlf} and, given
 * a translated TXLF as well, aligns it back to {@code <name>-<targetlocale>.<ext>} beside the file.
 * The host's settings ({@code -c}, a properties file) reach every service through
 * initializeContentDetection before it is registered, and its createXliffDocument and align.
 *
 * <pre>
 * HostExample [-s en-US] [-t de-DE] [-c settings.properties] file [translated.txlf]
 * </pre>
 */
public class HostExample {

    public static void main(String[] args) {
        // Ends the JVM with the code from main2.
        System.exit(main2(args));
    }

    /** Same as {@link #main(String[])} but returns the exit code. */
    public static int main2(String[] args) {
        // Defaults used when -s or -t is not given.
        String sourceLocale = "en-US";
        String targetLocale = "de-DE";
        // Stays empty unless -c names a properties file.
        Configuration config = new BaseConfiguration();
        int i = 0;
        try {
            // Takes option and value pairs while an exact -s, -t or -c is followed by at least one
            // more argument, and a repeated option keeps its last value. For example, with -s
            // fr-FR -c a.properties doc.docx the loop stops with i = 4, at doc.docx.
            for (; i + 1 < args.length && args[i].matches("-[stc]"); i += 2) {
                if (args[i].equals("-s")) {
                    sourceLocale = args[i + 1];
                } else if (args[i].equals("-t")) {
                    targetLocale = args[i + 1];
                } else {
                    // A properties file that cannot be loaded raises ConfigurationException, which
                    // ends the run with 2.
                    config = new PropertiesConfiguration(args[i + 1]);
                }
            }
        } catch (ConfigurationException ex) {
            System.err.println(ex.getMessage());
            return 2;
        }
        // What remains must be the file, optionally followed by the TXLF. An option without a
        // value stops the loop and lands here: for the single argument -t, i stays 0 and args[0]
        // matches, so usage is printed.
        if (args.length - i < 1 || args.length - i > 2 || args[i].matches("-[stc]")) {
            System.err.println("Usage: HostExample [-s en-US] [-t de-DE] [-c settings.properties] file [translated.txlf]");
            return 1;
        }
        File file = new File(args[i]);

        // The anonymous subclass below needs an effectively final variable to read.
        final Configuration settings = config;
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>() {
            @Override
            public synchronized void registerContentDetector(FilterService service) {
                // Settings come first, then registration, so a service is set up before the
                // manager may ask it to detect content.
                service.initializeContentDetection(settings);
                super.registerContentDetector(service);
            }
        };
        registerServices(manager);
        // Returns null when no registered service claims the file.
        ContentDetectorInfo<FilterService> info = manager.getContentDetector(file, null);
        if (info == null) {
            System.err.println("No filter supports " + file + ".");
            return 3;
        }
        FilterService service = info.getContentDetector();
        System.err.println(file + ": " + info.getPrettyName() + " (" + service.getClass().getSimpleName() + ")");

        try {
            // With one argument left, the file is converted. The returned document is disposed at
            // once; only the TXLF written to disk is kept.
            if (args.length - i == 1) {
                File txlf = new File(file.getPath() + ".txlf");
                service.createXliffDocument(file, txlf, Locale.makeLocale(sourceLocale),
                        Locale.makeLocale(targetLocale), config, 0, null).dispose();
                System.err.println("Wrote " + txlf);
            } else {
                // With two arguments left, the second is the translated TXLF, whose target locale
                // names the output.
                XliffDocument doc = new XliffDocument(new File(args[i + 1]));
                try {
                    Locale locale = doc.getTargetLocale();
                    // The output goes beside the input as base-locale.ext, with xx when the TXLF
                    // has no target locale, so /p/guide.docx yields /p/guide-xx.docx.
                    // getAbsoluteFile gives a parent directory even for a bare name such as
                    // guide.docx, whose getParentFile would be null.
                    File target = new File(file.getAbsoluteFile().getParentFile(),
                            FilenameUtils.getBaseName(file.getName()) + "-" + (locale == null ? "xx" : locale)
                                    + "." + FilenameUtils.getExtension(file.getName()));
                    service.align(file, doc, target, config, null);
                    System.err.println("Wrote " + target);
                } finally {
                    // The document is disposed whether or not align throws.
                    doc.dispose();
                }
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 2;
        }
    }

    /** Every filter service of the build; a part that joins the build adds its line here. */
    static void registerServices(FilterManagerImpl<FilterService> manager) {
        // Fully qualified names are needed because XliffFilterServiceImpl and MifFilterServiceImpl
        // each come from two packages. Each call goes through the override in main2, so each
        // service receives the settings before it is registered.
        manager.registerContentDetector(new org.brarimex.filters3.json.osgi.services.impl.JSONFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.markdown.osgi.services.impl.MarkdownFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.HtmlFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.JavaPropFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.JavaPropFilterServiceImplOld());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.RegexpFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.TxtFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.VisioFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.extractor.osgi.services.impl.XmlFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.filterservice.xliff.osgi.services.impl.XliffFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.framemaker.osgi.services.impl.MifFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.framemaker2.legacy.osgi.services.impl.MifFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.framemaker2.osgi.services.impl.MifFilterBetaServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.idml.osgi.services.impl.IdmlFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.idml.osgi.services.impl.IcmlFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.inx.osgi.services.impl.InxFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.msoffice.osgi.services.impl.WordFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.msoffice.osgi.services.impl.ExcelFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.msoffice.osgi.services.impl.PowerPointFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.msoffice.osgi.services.impl.VisioOfficeFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.po.osgi.services.impl.POFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.quark.osgi.services.impl.QuarkFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.srt.osgi.services.impl.SrtFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.ttx.osgi.services.impl.TtxFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.txml.osgi.services.impl.TxmlFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.xliff.osgi.services.impl.XliffFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.xliff.osgi.services.impl.SdlXliffFilterServiceImpl());
        manager.registerContentDetector(new org.brarimex.filters3.xliff.osgi.services.impl.MemoQXliffFilterServiceImpl());
        // A RuntimeException from this service's constructor, or from its initialization in the
        // override, is reported, and only this service is left out. The services registered above
        // stay in place.
        try {
            // the PDF service takes its Aspose factory, licence included, when it is made
            manager.registerContentDetector(new org.brarimex.filters3.pdf.osgi.services.impl.PdfFilterServiceImpl());
        } catch (RuntimeException ex) {
            System.err.println("PdfFilterServiceImpl not registered: " + ex.getMessage());
        }
    }
}
