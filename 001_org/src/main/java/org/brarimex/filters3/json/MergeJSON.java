/*
 * Command-line tool that writes translated JSON from .txlf files. main2 parses options, expands
 * inputs to .txlf files and configures a MergeJSON. Its merge method loads each file as an
 * XliffDocument, checks that the datatype is a JSON one, and has one shared JSONMerger align it
 * into a file named from the source name and the target locale. With -a, that result then replaces
 * the file named by dropping .txlf. Per-file failures are reported through the listener and
 * skipped, while a UserAbortException stops the whole batch.
 */
package org.brarimex.filters3.json;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.filters3.json.merge.JSONMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Merges TXLF files generated from JSON files back to the original JSONs.
 */
public class MergeJSON {

    /**
     * Receives progress; when it is null, speak does nothing.
     */
    private ProcessStatusListener
        listener;
    private Configuration
        configuration; //带入配置文件参数
    /**
     * overwriteOriginalFile enables the move over the original after each merge; verbose adds only
     * the per-file 'Merging' message.
     */
    private boolean
        overwriteOriginalFile = false, //是否覆盖原始值
        verbose = false; //是否verbose模式

    /**
     * JSON支持的类型
     */
    public static final String[] s_validTypes = new String[] {"json", "x-json"};
    
    /**
     * Main method for console version.
     * 
     * @param argv
     *            Command line arguments.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv)); //退出程序
    }

    /**
     * Main method for console version, returns the error code.
     * 
     * @param argv
     *            Command line arguments.
     * @return 0 if OK, -1 for invalid arguments, 1 on error, 2 for user abort.
     */
    public static int main2(String[] argv) {
        // These are the defaults: an empty BaseConfiguration and both flags off.
        Configuration
            config = new BaseConfiguration(); //初始化配置文件
        boolean
            overwriteOriginalFile = false, //是否覆盖原文件参数
            verbose = false; //是否verbose模式
        // Exit codes: -1 for help, a bad option, a missing config file or no inputs; 1 for any
        // unexpected Throwable; 2 on user abort; 0 otherwise.
        try {
            // 命令行参数解析
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: MergeJSON file.txlf [files...]",
                "",
                "Merges TXLF files generated from JSON files back to the original JSONs.",
                "The results are written to file-<trglocale>.json unless -a is specified.", //默认写入文件名为xxx-<trg_locale>.json, 比如filename-fr.json
                "",
                "Options:",
                "\t-a: overwrites the original file with the translation.",
                "\t-v: verbose mode.",
                "\t-h: show this help.",
                "" });
            // 'c' = 1 arg
            getopt.parseArgumentTokens(argv, new char[] { 'c' });

            int opt;
            while ((opt = getopt.getArguments()) != -1) {
                switch (opt) {
                // -c takes a config-file path; a path that does not exist stops the run with -1.
                case 'c':
                    // 'c' 设置配置文件路径
                    String temp = getopt.getStringParameter();
                    // 验证文件路径是否存在
                    if (new File(temp).exists()) {
                        config = new PropertiesConfiguration(temp);
                    } else {
                        System.err.println("Config file `" + temp + "' does not exist.\n");
                        getopt.printUsage();
                        return -1;
                    }
                    break;
                case 'a':
                    // 覆盖原文件
                    overwriteOriginalFile = true;
                    break;
                case 'v':
                    // verbose模式
                    verbose = true;
                    break;
                case 'h':
                    // help flag, 获取使用帮助信息
                    getopt.printUsage();
                    // Help returns -1 here, the same as an invalid option.
                    return -1;
                default:
                    System.err.println("Unrecognized option -" + (char) opt + ".\n");
                    getopt.printUsage();
                    return -1;
                }
            }

            // Only files ending in .txlf survive the expansion below.
            List<String> allFiles = getopt.getAllFiles();
            // 考虑到涉及到文件夹问题, 有可能不仅仅是文件信息, 所以需要对文件进行处理
            allFiles = DirectoryUtils.enumerateFiles(allFiles, new String[] { "txlf" });

            // 验证文件夹内是否有目标文件
            if (allFiles.size() == 0) {
                System.err.println("No input files found.\n");
                getopt.printUsage();
                return -1;
            }

            System.err.println("Merging "
                + allFiles.size()
                + " file"
                + (allFiles.size() == 1 ? "" : "s")
                + ".");

            // The configuration, listener and flags must all be set before merge, which reads them
            // from fields.
            MergeJSON helper = new MergeJSON();
            helper.setConfiguration(config);
            helper.setListener(new CommandLineListener());
            helper.setVerbose(verbose);
            helper.setOverwriteOriginalFile(overwriteOriginalFile);
            helper.merge(allFiles);
        } catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * 开启TXLF文件合并任务
     * @param filenames
     */
    public void merge(List<String> filenames) {
        // 创建JSON文件合并类
        JSONMerger merger = new JSONMerger();
        // One merger and its configuration serve every file in the list.
        merger.setConfiguration(configuration); //setting配置文件信息
        
        // 获取需要进行合并的TXLF文件信息
        int max = filenames.size(); //需要处理的文件个数
        // The index i doubles as the progress count passed to speak.
        for (int i = 0; i < max; i++) { //遍历所有TXLF文件
            String filename = filenames.get(i); //获取文件名

            //初始化文件信息对象(重点)
            XliffDocument doc = null;
            
            try {                
                if (verbose) //是否verbose模式
                    speak(i, max, "Merging " + filename);
                
                //加载TXLF文件
                doc = new XliffDocument(new File(filename));
                //判断TXLF文件的datatype是否为JSON类型
                if (!ArrayUtils.contains(s_validTypes, doc.getDatatype())) {
                    // This message is spoken even without -v. The continue still passes through
                    // the finally block, so the loaded document is disposed.
                    speak(i, max, filename + " was not extracted with JSON filter (datatype=" + doc.getDatatype() + "), ignoring.");
                    continue; //如果TXLF不是由JSON文件转化而来的, 则忽略
                }

                //构造结果文件名, 一般是原始文件名xxx.json, 构造后为xxx-<trg_locale>.json
                String newFilename = createNewFilename(filename, doc.getTargetLocale());

                // 这里就时核心方辅助类merger去将TXLF合并为JSON
                merger.align(doc, new File(newFilename));
                
                // 是否覆盖原文件
                if (isOverwriteOriginalFile()) {   //判断是否需要覆盖原文件
                    // 先去除.txlf后缀
                    String finalFilename = FilenameUtils.removeExtension(filename);
                    // 删除当前JSON文件
                    new File(finalFilename).delete();
                    // 讲生成的新JSON文件覆盖原文件
                    FileUtils.moveFile(new File(newFilename), new File(finalFilename));
                }
                
                // Reports progress for file i with no message.
                speak(i, max, null);
            }
            catch (UserAbortException ex) {
                // Rethrown so that the generic catch below cannot turn an abort into a per-file
                // failure.
                throw ex;
            }
            catch (Throwable ex) {
                // Any other error, including one from align or the file move, is reported, and the
                // loop goes on with the next file.
                speak(i, max, "Merging of " + filename + " failed: " + ex.getMessage());
            } finally {
                // 释放txlf文件对象
                if (doc != null) {
                    // doc stays null if loading failed, so only a successfully loaded document is
                    // disposed, whether the file was merged, skipped or failed.
                    doc.dispose();
                }
            }
        }
        // With count 100 and max 100, the percentage passed to the listener is 100.
        speak(100, 100, "Done");
    }

    /**
     * 生成的新文件名形式xxx-<trg_locale>.json
     * @param filename
     * @param locale
     * @return
     */
    private String createNewFilename(String filename, Locale locale) {
        // For example, 'data/app.json.txlf' with a locale whose string form is fr-FR yields
        // basename 'data/app.json', extension 'json', then 'data/app' and the result
        // 'data/app-fr-FR.json'. A null locale gives 'data/app-xx.json'.
        String result = filename;

        String basename = FilenameUtils.removeExtension(result); // 去掉原始的后缀.txlf
        String extension = FilenameUtils.getExtension(basename); // 获取文件的后缀
        // If the name has no inner extension, such as 'app.txlf', the extension is empty and the
        // result is 'app-<locale>.' with a trailing dot.
        basename = FilenameUtils.removeExtension(basename); // 去掉文件的后缀

        if (locale == null) result = basename + "-xx." + extension;
        else
            result = basename + "-" + locale + "." + extension;

        return result;
    }
    /**
     * 处理进度条
     * @param count
     * @param max
     * @param message
     */
    private void speak(int count, int max, String message) {
        if( listener == null )
            return;

        // The cast applies before the division, so this is integer division: count 3 of max 8
        // gives 300 / 8 = 37. A max of 0 yields 0 instead of dividing by zero.
        int percentage = (max == 0 ? 0 : (int) (count * 100.0) / max);

        try {
            listener.listen(count, percentage, message);
        } catch (IOException ex) {
            // A listener IOException is treated as the user aborting; inside merge it is rethrown
            // past the per-file catch and ends the batch.
            throw new UserAbortException();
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

    public boolean isOverwriteOriginalFile() {
        return overwriteOriginalFile;
    }

    public void setOverwriteOriginalFile(boolean overwriteOriginalFile) {
        this.overwriteOriginalFile = overwriteOriginalFile;
    }

    /**
     * verbose controls only the per-file 'Merging' message; skips and failures are reported
     * regardless.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
