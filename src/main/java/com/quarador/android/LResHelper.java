/*
 * Moves three database tables (modules, login-launch entries and media) between the local store
 * and a temp folder on external storage. Each table is written as a CSV of row fields plus a zip
 * of the files those rows point to. export() writes modules.csv/zip, loginLaunch.csv/zip and
 * medias.csv/zip into tempDir. load() acts only when the module table is empty: it copies the
 * bundled "modules" asset folder into tempDir, imports the three pairs back and unpacks each zip
 * into its storage folder. Both run inside FrameworkManager.doTask; load reports back through a
 * Handler message that handleMessage turns into an IResListener callback. The singleton needs
 * init(context) first, and with no context every step returns false.
 */
package com.quarador.android;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginLaunchTable;
import com.quarador.android.database.table.mediaTable;
import com.quarador.android.database.table.moduleTable;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own Handler callback, so the message load sends comes back to handleMessage on the
 * handler's looper thread.
 */
public class LResHelper implements Handler.Callback {
    private Context context = null;
    /**
     * Built during field initialisation with the constructor that takes no looper, so it binds to
     * the looper of the thread that constructs this object. Load's result message is delivered on
     * that thread, which must therefore have a looper, such as the main thread.
     */
    private Handler handler = new Handler(this);
    /**
     * Receives load's outcome. Only one listener is held; a later setListener replaces it.
     */
    private LResHelper.IResListener listener = null;
    /**
     * Absolute folder ending in a separator, where export writes and import reads the CSV and zip
     * pairs; fixed once in the constructor.
     */
    private final String tempDir;
    /**
     * Column headers for modules.csv. Their order must match the argument order of printRecord in
     * exportModules, because the printer writes by position while the parser maps columns by these
     * names.
     */
    private final String[] moduleFields;
    /**
     * Column headers for loginLaunch.csv, kept in the same order as the printRecord arguments in
     * exportLoginLaunch.
     */
    private final String[] loginLaunchFields;
    /**
     * Column headers for medias.csv, kept in the same order as the printRecord arguments in
     * exportMedias.
     */
    private final String[] mediaFields;
    /**
     * Latched to true once the module table is seen empty. After that checkFirstLoad never queries
     * again, and nothing sets it back to false.
     */
    private boolean firstLoad;
    private static LResHelper instance;

    /**
     * Callback for load's result; the flag reflects the module import only.
     */
    public interface IResListener {
        void onResFinish(boolean success);
    }

    /**
     * Counts module rows and sets firstLoad when the count is zero or below. If firstLoad is
     * already true, the context is null or the query throws, it returns the stored value
     * unchanged. A failed count therefore reads as false until a count succeeds.
     */
    private boolean checkFirstLoad() {
        try {
            if (!this.firstLoad && this.context != null) {
                QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(this.context, moduleTable.class);
                if (queryBuilder != null) {
                    queryBuilder.setCountOf(true);
                    // setCountOf(true) turned the builder into a COUNT query, so countOf gives the
                    // row total; e.g. 0 rows makes this true, 3 rows leaves it false.
                    this.firstLoad = 0L >= queryBuilder.countOf();
                }
            }
        } catch (Exception ex) {
        }

        return this.firstLoad;
    }

    /**
     * Unpacks module archives registered as rows. Type 5 rows go to a folder named after the
     * module under system/weexs; type 2 rows go into the app's external files "icons" folder. The
     * table is read 50 rows at a time. Any exception is logged and ends the whole pass, leaving
     * later rows unprocessed.
     */
    private void unzipWeexAndIcons() {
        // The path ends with a separator, so appending a module name gives its target folder
        // directly.
        String SYSTEM_WEEX = Environment.getExternalStorageDirectory().getPath() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator + "weexs" + File.separator;

        try {
            if (this.context != null) {
                QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(this.context, moduleTable.class);
                if (queryBuilder != null) {
                    queryBuilder.setCountOf(true);
                    long count = queryBuilder.countOf();
                    // An empty table leaves nothing to unpack.
                    if (0L < count) {
                        long limitCount = 50L;
                        long pageSize = 50L;
                        long pageCount = 1L;
                        // Rounds up: 120 rows gives 120 / 50 = 2 pages plus one for the remainder
                        // 20, so 3 pages at offsets 0, 50 and 100. Exactly 100 rows gives 2 pages,
                        // and 50 or fewer keep the single page.
                        if (count > pageSize) {
                            pageCount = count / limitCount;
                            long mod = count % limitCount;
                            if (mod != 0L) {
                                ++pageCount;
                            }
                        }

                        for (int i = 0; i < pageCount; ++i) {
                            // reset clears the count mode set above, so the builder selects rows
                            // again before limit and offset pick page i.
                            queryBuilder.reset();
                            queryBuilder.limit(pageSize);
                            queryBuilder.offset(limitCount * i);
                            List<moduleTable> moduleList = LDBHelper.query(this.context, moduleTable.class, queryBuilder.prepare());
                            if (moduleList != null && moduleList.size() > 0) {
                                for (int j = 0; j < moduleList.size(); ++j) {
                                    // Types other than 5 and 2 are left untouched.
                                    if (5 == moduleList.get(j).getType()) {
                                        // The destination is built from the stored name, so it is
                                        // used only if it resolves inside the weexs folder. A name
                                        // such as "../x" resolves outside, and that row is logged
                                        // and skipped.
                                        if (isWithinDir(new File(SYSTEM_WEEX), new File(SYSTEM_WEEX + moduleList.get(j).getName()))) {
                                            LZipHelper.getInstance().unzip(moduleList.get(j).getFilepath(), SYSTEM_WEEX + moduleList.get(j).getName());
                                        } else {
                                            LogHelper.getInstance().e(this.getClass(), "unzip weex skipped, invalid name " + moduleList.get(j).getName());
                                        }
                                    } else if (2 == moduleList.get(j).getType()) {
                                        // Every type 2 archive is unpacked into the same icons
                                        // folder rather than a per-module one.
                                        LZipHelper.getInstance().unzip(new File(moduleList.get(j).getFilepath()), this.context.getExternalFilesDir("icons"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogHelper.getInstance().e(this.getClass(), "unzip weex or icon error " + Log.getStackTraceString(ex));
        }

    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links, and accepts the base
     * itself or anything below it. The separator is appended before the prefix test so a sibling
     * does not match: base /a/weexs and target /a/weexs2/m give prefix /a/weexs/ and return false.
     * getCanonicalPath can throw IOException, which the caller's catch handles.
     */
    private static boolean isWithinDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Writes every module row to modules.csv and zips the files named by their filepath into
     * modules.zip. Returns false with no context, no builder or an empty table; in those cases
     * earlier output files are left untouched. Returns true once the CSV is written, even if
     * nothing was zipped, and false after logging any exception.
     */
    private boolean exportModules() {
        try {
            if (this.context == null) {
                return false;
            } else {
                QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(this.context, moduleTable.class);
                if (queryBuilder == null) {
                    return false;
                } else {
                    queryBuilder.setCountOf(true);
                    long count = queryBuilder.countOf();
                    if (0L >= count) {
                        return false;
                    } else {
                        long limitCount = 50L;
                        long pageSize = 50L;
                        long pageCount = 1L;
                        if (count > pageSize) {
                            pageCount = count / limitCount;
                            long mod = count % limitCount;
                            if (mod != 0L) {
                                ++pageCount;
                            }
                        }

                        File dataFile = new File(this.tempDir, "modules.csv");
                        File zipFile = new File(this.tempDir, "modules.zip");
                        ArrayList<File> files = new ArrayList<File>();
                        dataFile.getParentFile().mkdirs();
                        // Both outputs are deleted first, so a zip from an earlier run cannot
                        // survive one with no files to pack. Append mode then starts from an empty
                        // file, and the printer writes the moduleFields header before the first
                        // record.
                        dataFile.delete();
                        zipFile.delete();
                        CSVPrinter printer = new CSVPrinter(new BufferedWriter(new FileWriter(dataFile, true)), CSVFormat.DEFAULT.withHeader(this.moduleFields));

                        // Pages are computed as in unzipWeexAndIcons; each page resets the builder
                        // from count mode to a row query.
                        for (int i = 0; i < pageCount; ++i) {
                            queryBuilder.reset();
                            queryBuilder.limit(pageSize);
                            queryBuilder.offset(limitCount * i);
                            List<moduleTable> moduleList = LDBHelper.query(this.context, moduleTable.class, queryBuilder.prepare());
                            if (moduleList != null && moduleList.size() > 0) {
                                for (int j = 0; j < moduleList.size(); ++j) {
                                    // Arguments follow moduleFields order. Commas in showname and
                                    // other are swapped for a full-width comma, which import does
                                    // not turn back. Dates go out as epoch milliseconds; null
                                    // dates and empty text become empty fields, which import
                                    // skips.
                                    printer.printRecord(moduleList.get(j).getId(), moduleList.get(j).getType(), moduleList.get(j).getResgroupname(), moduleList.get(j).getName(), !TextUtils.isEmpty(moduleList.get(j).getShowname()) ? moduleList.get(j).getShowname().replaceAll(",", "，") : "", moduleList.get(j).getFilepath(), moduleList.get(j).getUrl(), moduleList.get(j).getVercode(), moduleList.get(j).getRedownloadtype(), moduleList.get(j).getVersionnumber(), moduleList.get(j).getDatatime() != null ? moduleList.get(j).getDatatime().getTime() : "", moduleList.get(j).getCreattime() != null ? moduleList.get(j).getCreattime().getTime() : "", !TextUtils.isEmpty(moduleList.get(j).getOther()) ? moduleList.get(j).getOther().replaceAll(",", "，") : "", moduleList.get(j).getIntother(), moduleList.get(j).getFloatother());
                                    if (FrameworkManager.getInstance().getDebug()) {
                                        LogHelper.getInstance().i(this.getClass(), "export modules " + moduleList.get(j).getName() + " ok");
                                    }

                                    // A row with an empty filepath still gets its CSV line but
                                    // adds no file to the zip.
                                    if (!TextUtils.isEmpty(moduleList.get(j).getFilepath())) {
                                        files.add(new File(moduleList.get(j).getFilepath()));
                                    }
                                }
                            }
                        }

                        printer.flush();
                        // Closing the printer also closes the buffered file writer, releasing
                        // modules.csv.
                        printer.close();
                        // zip runs only when at least one path was collected. Otherwise
                        // modules.zip stays deleted, and importing this folder later would make
                        // the module step return false.
                        if (files.size() > 0) {
                            LZipHelper.getInstance().zip(files, zipFile);
                            if (FrameworkManager.getInstance().getDebug()) {
                                LogHelper.getInstance().i(this.getClass(), "export modules files ok");
                            }
                        }

                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LogHelper.getInstance().i(this.getClass(), "export modules error: " + Log.getStackTraceString(ex));
        }

        return false;
    }

    /**
     * Reads modules.csv from tempDir into new module rows, then unpacks modules.zip into
     * system/modules and runs unzipWeexAndIcons. It does not copy the asset folder itself, so load
     * must have filled tempDir first. The result is the unzip outcome alone: a missing CSV is only
     * logged, while a missing zip returns false.
     */
    private boolean importModules() {
        String SYSTEM_MODULES = Environment.getExternalStorageDirectory() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator + "modules" + File.separator;

        try {
            if (this.context == null) {
                return false;
            } else {
                File dataFile = new File(this.tempDir, "modules.csv");
                File zipFile = new File(this.tempDir, "modules.zip");
                if (dataFile.exists() && dataFile.isFile()) {
                    // The header is supplied and the file's first line skipped, so columns are
                    // mapped by moduleFields position, not by the header text in the file.
                    CSVParser parser = CSVParser.parse(dataFile, Charset.forName("UTF-8"), CSVFormat.DEFAULT.withHeader(this.moduleFields).withSkipHeaderRecord());
                    if (parser != null) {
                        Iterator<CSVRecord> iterator = parser.iterator();

                        while (iterator.hasNext()) {
                            CSVRecord record = iterator.next();
                            // isSet is true only when the column is in the header mapping and the
                            // record has a value there, so a short record leaves trailing fields
                            // at their defaults. Records without an id are dropped.
                            if (record != null && record.isSet("id")) {
                                moduleTable module = new moduleTable();
                                module.setId(record.get("id"));
                                if (record.isSet("type")) {
                                    String value = record.get("type");
                                    if (!TextUtils.isEmpty(value)) {
                                        // Numeric fields are parsed only when non-empty. A
                                        // non-numeric value throws, which ends the loop and skips
                                        // the unzip, returning false from the outer catch while
                                        // keeping rows already inserted.
                                        module.setType(Integer.valueOf(value));
                                    }
                                }

                                if (record.isSet("resgroupname")) {
                                    module.setResgroupname(record.get("resgroupname"));
                                }

                                if (record.isSet("name")) {
                                    module.setName(record.get("name"));
                                }

                                if (record.isSet("showname")) {
                                    module.setShowname(record.get("showname"));
                                }

                                if (record.isSet("filepath")) {
                                    module.setFilepath(record.get("filepath"));
                                }

                                if (record.isSet("url")) {
                                    module.setUrl(record.get("url"));
                                }

                                if (record.isSet("vercode")) {
                                    module.setVercode(record.get("vercode"));
                                }

                                if (record.isSet("redownloadtype")) {
                                    String value = record.get("redownloadtype");
                                    if (!TextUtils.isEmpty(value)) {
                                        module.setRedownloadtype(Integer.valueOf(value));
                                    }
                                }

                                if (record.isSet("versionnumber")) {
                                    String value = record.get("versionnumber");
                                    if (!TextUtils.isEmpty(value)) {
                                        module.setVersionnumber(Integer.valueOf(value));
                                    }
                                }

                                if (record.isSet("datatime")) {
                                    String value = record.get("datatime");
                                    if (!TextUtils.isEmpty(value)) {
                                        // Reverses the export's getTime(), turning epoch
                                        // milliseconds back into a Date.
                                        module.setDatatime(new Date(Long.valueOf(value).longValue()));
                                    }
                                }

                                if (record.isSet("creattime")) {
                                    String value = record.get("creattime");
                                    if (!TextUtils.isEmpty(value)) {
                                        module.setCreattime(new Date(Long.valueOf(value).longValue()));
                                    }
                                }

                                if (record.isSet("other")) {
                                    module.setOther(record.get("other"));
                                }

                                if (record.isSet("intother")) {
                                    String value = record.get("intother");
                                    if (!TextUtils.isEmpty(value)) {
                                        module.setIntother(Integer.valueOf(value));
                                    }
                                }

                                if (record.isSet("floatother")) {
                                    String value = record.get("floatother");
                                    if (!TextUtils.isEmpty(value)) {
                                        module.setFloatother(Float.valueOf(value));
                                    }
                                }

                                // Each record is inserted as a new row as soon as it is parsed;
                                // there is no update path.
                                LDBHelper.create(this.context, moduleTable.class, module);
                                if (FrameworkManager.getInstance().getDebug()) {
                                    LogHelper.getInstance().i(this.getClass(), "import modules " + module.getName() + " ok");
                                }
                            }
                        }

                        parser.close();
                    }
                } else {
                    // A missing CSV does not stop the zip step below.
                    Log.e("Quarador", "import modules.csv not found.");
                    LogHelper.getInstance().i(this.getClass(), "import modules.csv not found.");
                }

                if (zipFile.exists() && zipFile.isFile()) {
                    // Unzipping happens after the CSV loop, so unzipWeexAndIcons reads the rows
                    // just imported and their filepath values.
                    boolean unzipped = LZipHelper.getInstance().unzip(zipFile, new File(SYSTEM_MODULES));
                    if (unzipped) {
                        this.unzipWeexAndIcons();
                        if (FrameworkManager.getInstance().getDebug()) {
                            LogHelper.getInstance().i(this.getClass(), "import modules unzip files ok");
                        }
                    }

                    // The method's result depends only on the unzip, not on how many rows were
                    // imported.
                    return unzipped;
                } else {
                    Log.e("Quarador", "import modules.zip not found.");
                    LogHelper.getInstance().i(this.getClass(), "import modules.zip not found.");
                    return false;
                }
            }
        } catch (Exception ex) {
            LogHelper.getInstance().e(this.getClass(), "import modules error " + Log.getStackTraceString(ex));
        }

        return false;
    }

    /**
     * Same CSV and zip pattern as exportModules for login-launch rows, but the whole table is read
     * in one query with no paging. Returns false when the table is empty.
     */
    private boolean exportLoginLaunch() {
        try {
            if (this.context == null) {
                return false;
            } else {
                QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(this.context, LoginLaunchTable.class);
                if (queryBuilder == null) {
                    return false;
                } else {
                    List<LoginLaunchTable> launchList = LDBHelper.query(this.context, LoginLaunchTable.class, queryBuilder.prepare());
                    if (launchList != null && launchList.size() > 0) {
                        File dataFile = new File(this.tempDir, "loginLaunch.csv");
                        File zipFile = new File(this.tempDir, "loginLaunch.zip");
                        ArrayList<File> files = new ArrayList<File>();
                        dataFile.getParentFile().mkdirs();
                        dataFile.delete();
                        zipFile.delete();
                        CSVPrinter printer = new CSVPrinter(new BufferedWriter(new FileWriter(dataFile, true)), CSVFormat.DEFAULT.withHeader(this.loginLaunchFields));

                        for (int i = 0; i < launchList.size(); ++i) {
                            // Argument order must match loginLaunchFields. Title is the only text
                            // whose commas are replaced, and begin, end and create times go out as
                            // epoch milliseconds or an empty field.
                            printer.printRecord(launchList.get(i).getId(), launchList.get(i).getType(), !TextUtils.isEmpty(launchList.get(i).getTitle()) ? launchList.get(i).getTitle().replaceAll(",", "，") : "", launchList.get(i).getResname(), launchList.get(i).getImagename(), launchList.get(i).getImageurl(), launchList.get(i).getImagepath(), launchList.get(i).getVercode(), launchList.get(i).getVersionnumber(), launchList.get(i).getCurrentindex(), launchList.get(i).getImagewidth(), launchList.get(i).getImageheight(), launchList.get(i).getOrder(), launchList.get(i).getBegintime() != null ? launchList.get(i).getBegintime().getTime() : "", launchList.get(i).getEndtime() != null ? launchList.get(i).getEndtime().getTime() : "", launchList.get(i).getCreattime() != null ? launchList.get(i).getCreattime().getTime() : "");
                            if (FrameworkManager.getInstance().getDebug()) {
                                LogHelper.getInstance().i(this.getClass(), "export loginLaunch " + launchList.get(i).getResname() + " " + launchList.get(i).getImagename() + " ok");
                            }

                            // Only rows with an imagepath add a file to loginLaunch.zip.
                            if (!TextUtils.isEmpty(launchList.get(i).getImagepath())) {
                                files.add(new File(launchList.get(i).getImagepath()));
                            }
                        }

                        printer.flush();
                        printer.close();
                        if (files.size() > 0) {
                            LZipHelper.getInstance().zip(files, zipFile);
                            if (FrameworkManager.getInstance().getDebug()) {
                                LogHelper.getInstance().i(this.getClass(), "export loginLaunch files ok");
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            LogHelper.getInstance().i(this.getClass(), "export loginLaunch error: " + Log.getStackTraceString(ex));
        }

        return false;
    }

    /**
     * Copies the "modules" asset folder into tempDir again, then imports loginLaunch.csv and
     * unpacks loginLaunch.zip into the app's external files "launch" folder. Unlike importModules,
     * it inserts a row for every record, even one with no id. The result is the unzip outcome; a
     * missing zip is logged and falls through to return false.
     */
    private boolean importLoginLaunch() {
        try {
            if (this.context == null) {
                return false;
            }

            // A failed copy stops this import before any row is inserted.
            if (!LAssetHelper.getInstance().copy("modules", this.tempDir)) {
                return false;
            }

            File dataFile = new File(this.tempDir, "loginLaunch.csv");
            File zipFile = new File(this.tempDir, "loginLaunch.zip");
            if (dataFile.exists() && dataFile.isFile()) {
                // Columns are mapped by loginLaunchFields position and the file's own header line
                // is skipped.
                CSVParser parser = CSVParser.parse(dataFile, Charset.forName("UTF-8"), CSVFormat.DEFAULT.withHeader(this.loginLaunchFields).withSkipHeaderRecord());
                if (parser != null) {
                    Iterator<CSVRecord> iterator = parser.iterator();

                    while (iterator.hasNext()) {
                        CSVRecord record = iterator.next();
                        // A fresh entity per record, so a null record still produces a row with
                        // every field at its default.
                        LoginLaunchTable launch = new LoginLaunchTable();
                        if (record != null) {
                            if (record.isSet("id")) {
                                launch.setId(record.get("id"));
                            }

                            if (record.isSet("type")) {
                                String value = record.get("type");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setType(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("title")) {
                                launch.setTitle(record.get("title"));
                            }

                            if (record.isSet("resname")) {
                                launch.setResname(record.get("resname"));
                            }

                            if (record.isSet("imagename")) {
                                launch.setImagename(record.get("imagename"));
                            }

                            if (record.isSet("imageurl")) {
                                launch.setImageurl(record.get("imageurl"));
                            }

                            if (record.isSet("imagepath")) {
                                launch.setImagepath(record.get("imagepath"));
                            }

                            if (record.isSet("vercode")) {
                                launch.setVercode(record.get("vercode"));
                            }

                            if (record.isSet("versionnumber")) {
                                String value = record.get("versionnumber");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setVersionnumber(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("currentindex")) {
                                String value = record.get("currentindex");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setCurrentindex(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("imagewidth")) {
                                String value = record.get("imagewidth");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setImagewidth(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("imageheight")) {
                                String value = record.get("imageheight");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setImageheight(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("order")) {
                                String value = record.get("order");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setOrder(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("begintime")) {
                                String value = record.get("begintime");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setBegintime(new Date(Long.valueOf(value).longValue()));
                                }
                            }

                            if (record.isSet("endtime")) {
                                String value = record.get("endtime");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setEndtime(new Date(Long.valueOf(value).longValue()));
                                }
                            }

                            if (record.isSet("creattime")) {
                                String value = record.get("creattime");
                                if (!TextUtils.isEmpty(value)) {
                                    launch.setCreattime(new Date(Long.valueOf(value).longValue()));
                                }
                            }
                        }

                        // Sits outside the null check, so an insert happens on every iteration.
                        LDBHelper.create(this.context, LoginLaunchTable.class, launch);
                        if (FrameworkManager.getInstance().getDebug()) {
                            LogHelper.getInstance().i(this.getClass(), "import loginLaunch " + launch.getTitle() + " ok");
                        }
                    }

                    parser.close();
                }
            } else {
                Log.e("Quarador", "import loginLaunch.csv not found.");
                LogHelper.getInstance().i(this.getClass(), "import loginLaunch.csv not found.");
            }

            if (zipFile.exists() && zipFile.isFile()) {
                // Launch images are unpacked into the app-specific "launch" folder rather than the
                // shared system tree.
                boolean unzipped = LZipHelper.getInstance().unzip(zipFile, this.context.getExternalFilesDir("launch"));
                if (unzipped && FrameworkManager.getInstance().getDebug()) {
                    LogHelper.getInstance().i(this.getClass(), "import loginLaunch unzip files ok");
                }

                return unzipped;
            }

            Log.e("Quarador", "import loginLaunch.zip not found.");
            LogHelper.getInstance().i(this.getClass(), "import loginLaunch.zip not found.");
        } catch (Exception ex) {
            LogHelper.getInstance().e(this.getClass(), "import loginLaunch error " + Log.getStackTraceString(ex));
        }

        return false;
    }

    /**
     * Same pattern for media rows into medias.csv and medias.zip, reading the whole table in one
     * query. Returns false when the table is empty.
     */
    private boolean exportMedias() {
        try {
            if (this.context == null) {
                return false;
            } else {
                QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(this.context, mediaTable.class);
                if (queryBuilder == null) {
                    return false;
                } else {
                    List<mediaTable> mediaList = LDBHelper.query(this.context, mediaTable.class, queryBuilder.prepare());
                    if (mediaList != null && mediaList.size() > 0) {
                        File csvFile = new File(this.tempDir, "medias.csv");
                        File zipFile = new File(this.tempDir, "medias.zip");
                        ArrayList<File> files = new ArrayList<File>();
                        csvFile.getParentFile().mkdirs();
                        csvFile.delete();
                        zipFile.delete();
                        CSVPrinter printer = new CSVPrinter(new BufferedWriter(new FileWriter(csvFile, true)), CSVFormat.DEFAULT.withHeader(this.mediaFields));

                        for (int i = 0; i < mediaList.size(); ++i) {
                            // Argument order must match mediaFields. Name and title have commas
                            // replaced; s0 to s2 and i0 to i2 are written as stored.
                            printer.printRecord(mediaList.get(i).getId(), mediaList.get(i).getResname(), !TextUtils.isEmpty(mediaList.get(i).getName()) ? mediaList.get(i).getName().replaceAll(",", "，") : "", !TextUtils.isEmpty(mediaList.get(i).getTitle()) ? mediaList.get(i).getTitle().replaceAll(",", "，") : "", mediaList.get(i).getOwner(), mediaList.get(i).getUrl(), mediaList.get(i).getPath(), mediaList.get(i).getVercode(), mediaList.get(i).getDownloadstatus(), mediaList.get(i).getOrder(), mediaList.get(i).getCreattime() != null ? mediaList.get(i).getCreattime().getTime() : "", mediaList.get(i).getS0(), mediaList.get(i).getS1(), mediaList.get(i).getS2(), mediaList.get(i).getI0(), mediaList.get(i).getI1(), mediaList.get(i).getI2());
                            if (FrameworkManager.getInstance().getDebug()) {
                                LogHelper.getInstance().i(this.getClass(), "export medias " + mediaList.get(i).getResname() + " " + mediaList.get(i).getTitle() + " ok");
                            }

                            // Only rows with a non-empty path add a file to medias.zip.
                            if (!TextUtils.isEmpty(mediaList.get(i).getPath())) {
                                files.add(new File(mediaList.get(i).getPath()));
                            }
                        }

                        printer.flush();
                        printer.close();
                        if (files.size() > 0) {
                            LZipHelper.getInstance().zip(files, zipFile);
                            if (FrameworkManager.getInstance().getDebug()) {
                                LogHelper.getInstance().i(this.getClass(), "export medias files ok");
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            LogHelper.getInstance().i(this.getClass(), "export medias error: " + Log.getStackTraceString(ex));
        }

        return false;
    }

    /**
     * Copies the asset folder again, inserts one media row per CSV record and unpacks medias.zip
     * into system/player under external storage. The result is the unzip outcome.
     */
    private boolean importMedias() {
        String SYSTEM_PLAYER = Environment.getExternalStorageDirectory().getPath() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator + "player" + File.separator;

        try {
            if (this.context == null) {
                return false;
            }

            if (!LAssetHelper.getInstance().copy("modules", this.tempDir)) {
                return false;
            }

            File dataFile = new File(this.tempDir, "medias.csv");
            File zipFile = new File(this.tempDir, "medias.zip");
            if (dataFile.exists() && dataFile.isFile()) {
                // Columns are mapped by mediaFields position and the header line in the file is
                // skipped.
                CSVParser parser = CSVParser.parse(dataFile, Charset.forName("UTF-8"), CSVFormat.DEFAULT.withHeader(this.mediaFields).withSkipHeaderRecord());
                if (parser != null) {
                    Iterator<CSVRecord> iterator = parser.iterator();

                    while (iterator.hasNext()) {
                        CSVRecord record = iterator.next();
                        mediaTable media = new mediaTable();
                        if (record != null) {
                            if (record.isSet("id")) {
                                media.setId(record.get("id"));
                            }

                            if (record.isSet("resname")) {
                                media.setResname(record.get("resname"));
                            }

                            if (record.isSet("name")) {
                                media.setName(record.get("name"));
                            }

                            if (record.isSet("title")) {
                                media.setTitle(record.get("title"));
                            }

                            if (record.isSet("owner")) {
                                media.setOwner(record.get("owner"));
                            }

                            if (record.isSet("url")) {
                                media.setUrl(record.get("url"));
                            }

                            if (record.isSet("path")) {
                                media.setPath(record.get("path"));
                            }

                            if (record.isSet("vercode")) {
                                media.setVercode(record.get("vercode"));
                            }

                            if (record.isSet("downloadstatus")) {
                                String value = record.get("downloadstatus");
                                if (!TextUtils.isEmpty(value)) {
                                    media.setDownloadstatus(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("order")) {
                                String value = record.get("order");
                                if (!TextUtils.isEmpty(value)) {
                                    media.setOrder(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("creattime")) {
                                String value = record.get("creattime");
                                if (!TextUtils.isEmpty(value)) {
                                    media.setCreattime(new Date(Long.valueOf(value).longValue()));
                                }
                            }

                            if (record.isSet("s0")) {
                                media.setS0(record.get("s0"));
                            }

                            if (record.isSet("s1")) {
                                media.setS1(record.get("s1"));
                            }

                            if (record.isSet("s2")) {
                                media.setS2(record.get("s2"));
                            }

                            if (record.isSet("i0")) {
                                String value = record.get("i0");
                                if (!TextUtils.isEmpty(value)) {
                                    media.setI0(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("i1")) {
                                String value = record.get("i1");
                                if (!TextUtils.isEmpty(value)) {
                                    media.setI1(Integer.valueOf(value));
                                }
                            }

                            if (record.isSet("i2")) {
                                String value = record.get("i2");
                                if (!TextUtils.isEmpty(value)) {
                                    media.setI2(Integer.valueOf(value));
                                }
                            }
                        }

                        // Inserted whether or not the record was null, like the login-launch
                        // import.
                        LDBHelper.create(this.context, mediaTable.class, media);
                        if (FrameworkManager.getInstance().getDebug()) {
                            LogHelper.getInstance().i(this.getClass(), "import medias " + record.get("resname") + " " + media.getTitle() + " ok");
                        }
                    }

                    parser.close();
                }
            } else {
                Log.e("Quarador", "import medias.csv not found.");
                LogHelper.getInstance().i(this.getClass(), "import medias.csv not found.");
            }

            if (zipFile.exists() && zipFile.isFile()) {
                // A missing CSV still lets this unzip run, and its result alone decides the return
                // value.
                boolean unzipped = LZipHelper.getInstance().unzip(zipFile, new File(SYSTEM_PLAYER));
                if (unzipped && FrameworkManager.getInstance().getDebug()) {
                    LogHelper.getInstance().i(this.getClass(), "import medias unzip files ok");
                }

                return unzipped;
            } else {
                Log.e("Quarador", "import medias.zip not found.");
                LogHelper.getInstance().i(this.getClass(), "import medias.zip not found.");
                return false;
            }
        } catch (Exception ex) {
            LogHelper.getInstance().e(this.getClass(), "import medias error " + Log.getStackTraceString(ex));
        }

        return false;
    }

    /**
     * Reports the latch without querying. It stays false until load's task has run checkFirstLoad
     * against an empty module table.
     */
    public boolean isFirstLoad() {
        return this.firstLoad;
    }

    /**
     * Hands the three exports to FrameworkManager.doTask in the order modules, login-launch,
     * media; each runs even if an earlier one failed. Results are only logged in debug mode and no
     * message is sent, so IResListener never hears when export ends.
     */
    public void export() {
        FrameworkManager.getInstance().doTask(new Runnable() {
            public void run() {
                try {
                    boolean bSuccess = LResHelper.this.exportModules();
                    boolean bLaunchSuccess = LResHelper.this.exportLoginLaunch();
                    boolean bResSuccess = LResHelper.this.exportMedias();
                    if (FrameworkManager.getInstance().getDebug()) {
                        if (bSuccess) {
                            Log.i("Quarador", "export modules finish.");
                            LogHelper.getInstance().i(this.getClass(), "export modules finish.");
                        } else {
                            Log.e("Quarador", "export modules error.");
                            LogHelper.getInstance().e(this.getClass(), "export modules error.");
                        }

                        if (bLaunchSuccess) {
                            Log.i("Quarador", "export loginLaunch finish.");
                            LogHelper.getInstance().i(this.getClass(), "export loginLaunch finish.");
                        } else {
                            Log.e("Quarador", "export loginLaunch error.");
                            LogHelper.getInstance().e(this.getClass(), "export loginLaunch error.");
                        }

                        if (bResSuccess) {
                            Log.i("Quarador", "export medias finish.");
                            LogHelper.getInstance().i(this.getClass(), "export medias finish.");
                        } else {
                            Log.e("Quarador", "export medias error.");
                            LogHelper.getInstance().e(this.getClass(), "export medias error.");
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Runs the first-load import as a task. It stops early unless the module table is empty, then
     * copies the "modules" asset folder into tempDir, which importModules relies on. It then
     * imports modules, login-launch and media in that order.
     */
    public void load() {
        FrameworkManager.getInstance().doTask(new Runnable() {
            public void run() {
                boolean bSuccess = false;
                boolean bLaunchSuccess = false;
                boolean bResSuccess = false;

                try {
                    // A non-empty table, no context or a failed count means nothing is imported,
                    // and the listener later receives false.
                    if (!LResHelper.this.checkFirstLoad()) {
                        return;
                    }

                    // A failed asset copy also skips every import, and bSuccess stays false.
                    if (!LAssetHelper.getInstance().copy("modules", LResHelper.this.tempDir)) {
                        return;
                    }

                    bSuccess = LResHelper.this.importModules();
                    bLaunchSuccess = LResHelper.this.importLoginLaunch();
                    bResSuccess = LResHelper.this.importMedias();
                    // Outside debug mode the task returns here; the finally block below still
                    // runs.
                    if (!FrameworkManager.getInstance().getDebug()) {
                        return;
                    }

                    if (bSuccess) {
                        Log.i("Quarador", "import modules finish.");
                        LogHelper.getInstance().i(this.getClass(), "import modules finish.");
                    } else {
                        Log.e("Quarador", "import modules error.");
                        LogHelper.getInstance().e(this.getClass(), "import modules error.");
                    }

                    if (bLaunchSuccess) {
                        Log.i("Quarador", "import loginLaunch finish.");
                        LogHelper.getInstance().i(this.getClass(), "import loginLaunch finish.");
                    } else {
                        Log.e("Quarador", "import loginLaunch error.");
                        LogHelper.getInstance().e(this.getClass(), "import loginLaunch error.");
                    }

                    if (bResSuccess) {
                        Log.i("Quarador", "import medias finish.");
                        LogHelper.getInstance().i(this.getClass(), "import medias finish.");
                    } else {
                        Log.e("Quarador", "import medias error.");
                        LogHelper.getInstance().e(this.getClass(), "import medias error.");
                    }
                } catch (Exception e) {
                } finally {
                    // The listener is notified on every path, whether or not the import ran
                    if (LResHelper.this.handler != null) {
                        // what = 1 is the only code handleMessage acts on. arg1 carries the module
                        // import result only, 1 for success and 0 otherwise, so login-launch and
                        // media failures never reach the listener.
                        Message msg = LResHelper.this.handler.obtainMessage();
                        if (msg != null) {
                            msg.what = 1;
                            msg.arg1 = bSuccess ? 1 : 0;
                            LResHelper.this.handler.sendMessage(msg);
                        }
                    }

                }

            }
        });
    }

    /**
     * Replaces any earlier listener; passing null silences callbacks, since handleMessage checks
     * for it.
     */
    public void setListener(LResHelper.IResListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before load or export, because every count, import and export returns false
     * or does nothing while the context is null. The singleton keeps this reference for its
     * lifetime.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Resolves tempDir once from the external storage root and FrameworkManager's app directory,
     * so FrameworkManager must be usable before the first getInstance. The field arrays fix the
     * CSV column order shared by export and import.
     */
    public LResHelper() {
        this.tempDir = Environment.getExternalStorageDirectory() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "temp" + File.separator;
        this.moduleFields = new String[]{"id", "type", "resgroupname", "name", "showname", "filepath", "url", "vercode", "redownloadtype", "versionnumber", "datatime", "creattime", "other", "intother", "floatother"};
        this.loginLaunchFields = new String[]{"id", "type", "title", "resname", "imagename", "imageurl", "imagepath", "vercode", "versionnumber", "currentindex", "imagewidth", "imageheight", "order", "begintime", "endtime", "creattime"};
        this.mediaFields = new String[]{"id", "resname", "name", "title", "owner", "url", "path", "vercode", "downloadstatus", "order", "creattime", "s0", "s1", "s2", "i0", "i1", "i2"};
        this.firstLoad = false;
    }

    /**
     * Lazily creates the single instance under the class lock. The first call also decides which
     * thread's looper the handler uses.
     */
    public static synchronized LResHelper getInstance() {
        if (instance == null) {
            instance = new LResHelper();
        }

        return instance;
    }

    /**
     * Runs on the handler's looper thread. Codes other than 1 are ignored, and true is returned
     * for every message, marking it handled.
     */
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 1:
                    if (this.listener != null) {
                        // The flag is true only when arg1 is 1, which load sets when importModules
                        // succeeded.
                        this.listener.onResFinish(1 == msg.arg1);
                    }
                    break;
            }
        }

        return true;
    }
}
