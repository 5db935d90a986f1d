package org.brarimex.filters3.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Extracts the translatable segments from a JSON document.
 */
public class ConvertJSON {
	
    /**
     * Receives progress messages; when it is null, speak and speakDone return at once and nothing
     * is reported.
     */
    private ProcessStatusListener
        listener;
    private Configuration
        configuration;
    /**
     * With ignoreSuccessfulConversion set, convertFiles skips a file whose .txlf exists with no
     * .errors beside it; verbose adds the per-file start and timing messages.
     */
    private boolean
        ignoreSuccessfulConversion = false,
        verbose = false;
    /**
     * Handed unchanged to each JSONFilter; main2 only lets non-negative values through.
     */
    private int
        paraPerPage = 0;
    /**
     * Handed unchanged to each JSONFilter; it has a setter but no getter.
     */
    private boolean
        debug = false;
    
    /**
     * Extension list passed to DirectoryUtils.enumerateFiles when the command-line paths are
     * expanded.
     */
    public static final String[] SUPPORTED_EXTENSIONS = { "json" };

    /**
     * Main method for command line apps.
     * 
     * @param argv
     *            Command line arguments.
     */
    public static void main(String[] argv) {
        // 退出程序
        System.exit(main2(argv));
    }

    /**
     * Main method for command line apps, returns the error code.
     * 
     * @param argv
     *            Command line arguments.
     * 
     * @return Error code.
     */
    public static int main2(String[] argv) {
        // These are the defaults when the matching option is absent: US locale, an empty
        // BaseConfiguration, no target encoding, all flags off and a paragraph count of 0.
        Locale
            sourcelocale = Locale.US; // 用户选定的源文件locale
        Configuration
            config = new BaseConfiguration(); // 配置文件设置
        String
            targetEncoding = null; // 用户选定的目标语言编码格式
        boolean
            ignoreSuccessfulConversion = false, // 是否忽略成功转换, 是-不转换, 否-转换
            verbose = false,
            debug = false;
        int
            paraPerPage = 0; // 是否设置每页段落数
        // Exit codes: -1 for a bad -c, -l, -p or -t value; 1 for -h, an unknown option, no input
        // files or any unexpected Throwable; 2 when UserAbortException escapes; 0 otherwise.
        try {
            // 输入参数解析
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: ConvertJSON [-c config] [-l locale] file.json [files...]",
                "",
                "Converts JSON documents to TXLF. Results are written to < file>.txlf.",
                "",
                "Options:",
                "\t-c config: configuration file.",
                "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                "\t-t encoding: IANA encoding for writing the translated file.",
                "\t-i: ignore input file if TXLF already exists.",
                "\t-p num: paragraphs per page.",
                "\t-d: debug flag.",
                "\t-v: verbose mode.",
                "\t-h: show this help.",
                "" });
            // Only the options listed here take a parameter; -d, -i, -v and -h are plain flags.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 'l', 'p', 't' });

            // 通过命令行参数获取用户输入参数
            int opt;
            // Options are read one at a time until getArguments returns -1; the remaining tokens
            // are collected afterwards by getAllFiles.
            while ((opt = getopt.getArguments()) != -1) {
                switch (opt) {
                case 'c':
                    // 获取配置文件设置(文件路径)
                    String temp = getopt.getStringParameter();
                    // 需要判断文件是否存在
                    if (new File(temp).exists()) {
                        // This replaces the whole configuration object, so a
                        // filters.json.targetencoding set by an earlier -t is lost; -c must come
                        // before -t for the encoding to survive.
                        config = new PropertiesConfiguration(temp);
                    } else {
                        System.err.println("Config file `" + temp + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 'd':
                    // debug开关开启
                    debug = true;
                    break;
                case 'l':
                    // 获取用户选定的源文件locale
                    temp = getopt.getStringParameter();
                    // 需要判断用户选定的source lang code是否格式正确
                    if (Locale.checkLocale(temp)) {
                        sourcelocale = Locale.makeLocale(temp);
                    } else {
                        System.err.println("Invalid locale -l " + temp
                            + ", specify as XX-YY.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 'p':
                    // 获取用户设置每页段落数设置
                    temp = getopt.getStringParameter();
                    // 判断用户设置每页段落数是否合法(即是否为非负整数)
                    try {
                        // For example, '-p 12' gives 12 and '-p 0' gives 0. '-p -3' is routed into
                        // the same NumberFormatException handler as '-p abc', so both print the
                        // error and return -1.
                        paraPerPage = Integer.parseInt(temp);
                        if( paraPerPage < 0 )
                            throw new NumberFormatException();
                    } catch( NumberFormatException ex ) {
                        System.err.println("Invalid number -p " + temp
                            + ", specify a positive int.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                // The IANA name itself, not the Java name, is what is stored in the configuration;
                // the Java encoding lookup only validates it, and a null result rejects the
                // option.
                case 't':
                    // 获取用户设置的target的IANA格式的编码信息
                    targetEncoding = getopt.getStringParameter();
                    // 验证编码是否合法, 通过 codeset替换方式将IANA格式转换成Java编码格式
                    String javaEncoding = CodesetMapper.getJavaEncoding(targetEncoding);
                    // 判断编码是否合法
                    if (javaEncoding == null) {
                        System.err.println("Invalid encoding -t " + targetEncoding
                            + ", specify in IANA format.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    // 将编码设置到文件过滤器Configuration中
                    config.setProperty("filters.json.targetencoding", targetEncoding);
                    break;
                case 'i':
                    // 设置ignoreSuccessfulConversion
                    ignoreSuccessfulConversion = true;
                    break;
                case 'v':
                    // 设置verbose, verbose表述文件输出信息还是精简信息模式
                    verbose = true;
                    break;
                case 'h':
                    // help flag, 打印使用方法
                    getopt.printUsage();
                    // Help counts as a non-zero exit, the same as an unknown option.
                    return 1;
                default:
                    System.err.println("Unrecognized option -" + (char) opt + ".\n");
                    getopt.printUsage();
                    return 1;
                }
            }

            // 用户选定需要转换的JSON文件
            List<String> allFiles = getopt.getAllFiles();
            // 遍历文件夹选定需要转换的JSON文件
            allFiles = DirectoryUtils.enumerateFiles(allFiles, SUPPORTED_EXTENSIONS);

            // An empty list after expansion means no existing path matched a supported extension,
            // so nothing is converted.
            if (allFiles.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return 1;
            }

            // For example, one file prints 'Converting 1 file.' and three print 'Converting 3
            // files.'
            System.err.println("Converting "
                + allFiles.size()
                + " file"
                + (allFiles.size() == 1 ? "" : "s")
                + ".");

            // All settings must be in place before convertFiles, which reads them from fields
            // rather than from parameters.
            ConvertJSON converter = new ConvertJSON();
            converter.setConfiguration(config);
            converter.setListener(new CommandLineListener());
            converter.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);
            converter.setVerbose(verbose);
            converter.setDebug(debug);
            converter.setParaPerPage(paraPerPage);
            converter.convertFiles(allFiles, sourcelocale);

        } catch (UserAbortException ex) {

            // This catch must stay ahead of the Throwable catch below, or an abort would be
            // reported as a stack trace with exit code 1.
            System.err.println("Aborted");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace(); // 缺省输出
            return 1;
        }

        return 0;
    }

    /**
     * JSON文件转换主方法
     * @param files
     * @param sourceLocale
     */
    public void convertFiles(List<String> files, Locale sourceLocale) {
        // 获取用户选定的JSON文件
        for (String fileName : files) {
            // 文件不存在则跳过
            if (!(new File(fileName).exists())) {
                // A missing input is only reported and skipped; it writes no .errors file and does
                // not change the exit code.
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }

            // 创建转换后的文件(创建通过JSON文件名叠加.txlf方式)
            String txlfFileName = fileName + ".txlf";
            // 生成错误数据日志文件
            String errorsFile = fileName + ".errors";

            // 如果ignoreSuccessfulConversion=true, 且txlf文件已存在而没有errors日志文件,
            // 则跳过该文件
            if (ignoreSuccessfulConversion) {
                // For example, with -i, a.json is skipped when a.json.txlf exists and
                // a.json.errors does not; if a.json.errors is present, the file is converted
                // again.
                if (new File(txlfFileName).exists() && !new File(errorsFile).exists()) {
                    continue;
                }
            }

            // 删除已存在的转换结果文件和errors日志文件
            new File(txlfFileName).delete();
            // The old errors file must be removed before converting, because logerror appends; a
            // stale file would make the length check below report errors from an earlier run.
            new File(errorsFile).delete();

            // 开始进行JSON文件转换操作,并记录开始时间(毫秒数)
            long start = System.currentTimeMillis();
            if (verbose) {
                speak("Converting " + fileName);
            }

            // 捕获转换异常, 写入errors日志文件
            try {
                // 创建JSON文件过滤器
                JSONFilter filter = new JSONFilter();
                filter.setConfiguration(getConfiguration());
                // 设置源语言文件的locale
                filter.setSourceLocale(sourceLocale);
                // 设置每页段落个数
                filter.setParagraphsPerPage(paraPerPage);
                // 设置debug调试信息
                filter.setDebug(debug);
                // 调用convert方法进行JSON文件转化
                filter.convert(fileName);
            } catch (Throwable ex) {
                // Any Throwable from the filter is logged and the loop moves on to the next file.
                // speak runs outside this try, so a listener abort still ends the whole batch.
                logerror(ex, errorsFile);
            }

            // verbose模式下打印转换耗时
            if (verbose) {
                long now = System.currentTimeMillis();
                // Elapsed wall-clock milliseconds since just before the filter was created.
                speak(now - start + "ms.");
            }

            // 如果errors日志长度大于0, 表明文件转换过程中遇到错误数据设置errors信息
            if (new File(errorsFile).length() > 0) {
                // File.length returns 0 for a file that does not exist, so a conversion that
                // logged nothing produces no message.
                speak("Errors encountered during conversion of " + fileName + ".");
                speak("Check " + errorsFile + ".");
            }
        }

        // speakDone passes 100 as the second listener argument, whereas speak passes 0.
        speakDone("Done");
    }

    /**
     * JSON文件转化异常处理Writer(将异常数据写入文件)
     * 
     * @param exception
     *            Exception instance.
     * @param errorsFile
     *            Name of file to log.
     */
    private static void logerror(Throwable exception, String errorsFile) {
        // The full stack trace is captured as text so that it can be appended in one println.
        String message = ExceptionUtils.getStackTrace(exception);
        PrintWriter w;
        try {
            // The stream is opened in append mode with UTF-8, so repeated failures for the same
            // file accumulate. Any IOException, including one from opening the file, is swallowed
            // so logging never interrupts the batch.
            w = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(errorsFile, true), "UTF8"));
            w.println(message);
            w.close();
        } catch (IOException e) {
            // Ignored
        }
    }

    /**
     * 进度条显示
     * @param message
     */
    private void speakDone(String message) {
        // With no listener there is nothing to report to.
        if (listener == null) {
            return;
        }
        try {
            // Unlike speak, an IOException from the listener is ignored here instead of being
            // turned into an abort.
            listener.listen(0, 100, message);
        } catch (IOException ex) {
            // Ignored
        }
    }

    public ProcessStatusListener getListener() {
        return listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean isIgnoreSuccessfulConversion() {
        return ignoreSuccessfulConversion;
    }

    public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion) {
        this.ignoreSuccessfulConversion = ignoreSuccessfulConversion;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public int getParaPerPage() {
        return paraPerPage;
    }

    public void setParaPerPage(int paraPerPage) {
        this.paraPerPage = paraPerPage;
    }

    /**
     * Returns silently when no listener is set, so a converter used without one runs without
     * messages.
     */
    private void speak(String message) {
        if (listener == null) {
            return;
        }
        try {
            listener.listen(0, 0, message);
        } catch (Throwable e) {
            // Any failure in the listener counts as a user abort: the exception leaves
            // convertFiles and main2 returns 2.
            throw new UserAbortException();
        }
    }

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
