/*
 * Checks SelectFileActivity's tabbed file picker against a media ContentProvider backed by an
 * in-memory SQLite table. setUp creates the table and registers MediaProvider under the "media"
 * authority; register writes a real file and inserts a row describing it. The activity loads in
 * the background, so the tests pump the main looper until groups appear, then switch tabs, read
 * adapter rows, check boxes and press the select button. Selection is capped at nine files, and
 * the result intent returns the chosen paths in the order they were checked.
 */
package com.sk.weichat.selectfile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sk.weichat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SelectFileActivityTest {
    /** The media provider's files table, as the test fills it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * db is static so the test can fill it while the provider instance Robolectric creates
         * reads from it; setUp replaces it before each test.
         */
        static SQLiteDatabase db;

        public boolean onCreate() {
            return true;
        }

        /**
         * Every URI is answered from the single "files" table with the caller's projection,
         * selection and sort; grouping and having are not passed through.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The file on disk is always 100 bytes, while the _size column gets the given size, so the
     * activity sees the column value rather than the file's real length.
     */
    private static void register(String dir, String name, long size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), dir + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        ContentValues values = new ContentValues();
        values.put("title", name);
        values.put("_display_name", name);
        values.put("_data", file.getPath());
        values.put("_size", size);
        // date_modified is the row count before the insert (0 for the first row, 1 for the next,
        // and so on), so files registered later look newer.
        values.put("date_modified", MediaProvider.db.compileStatement("SELECT count(*) FROM files").simpleQueryForLong());
        MediaProvider.db.insert("files", null, values);
    }

    /**
     * Clicks the given tab, then counts the groups the shared expandable list shows for it.
     */
    private static int groups(SelectFileActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        return ((ExpandableListView) activity.findViewById(R.id.el_expandableListView)).getExpandableListAdapter().getGroupCount();
    }

    @Before
    public void setUp() {
        // Passing null creates an in-memory database, so each test starts with an empty table.
        MediaProvider.db = SQLiteDatabase.create(null);
        MediaProvider.db.execSQL("CREATE TABLE files (title TEXT, _display_name TEXT, _data TEXT, _size INTEGER, date_modified INTEGER)");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void firstScreenListsTheHighlightedTabsFiles() throws Exception {
        register("DCIM", "img.png", 20000);
        register("Music", "song.mp3", 2000000);
        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.el_expandableListView);
        // Polls up to 200 times, sleeping 50 ms and idling the looper each time, until the first
        // load has produced at least one group.
        for (int i = 0; i < 200 && list.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // Although img.png was registered first, the first group shown is "Music", so the tab open
        // on first display lists the song's category.
        assertEquals("Music", ((TextView) group.findViewById(R.id.tv_group)).getText().toString());
    }

    @Test
    public void filesListByTabAndNineAreReturned() throws Exception {
        for (int i = 0; i < 10; i++) {
            register("DCIM", "img" + i + ".png", 20000);
        }
        register("Movies", "clip.mp4", 6000000);
        register("Download", "report.pdf", 20000);
        register("Download", "small.pdf", 100);

        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.el_expandableListView);
        long end = System.currentTimeMillis() + 10000;
        // The document tab is clicked on every try, because the tab has to be selected again once
        // loading has finished for its groups to be rebuilt.
        while (groups(activity, R.id.docTextView) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Of the two PDFs only one row appears in the document tab's first group.
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(1, groups(activity, R.id.videoTextView));
        assertEquals(1, groups(activity, R.id.picTextView));
        // The same adapter object, fetched while the document tab was open, now reports the ten
        // images, so switching tabs replaces its contents rather than creating a new adapter.
        assertEquals(10, adapter.getChildrenCount(0));

        // Rows are checked in order 0 to 9; the tenth box must refuse to stay checked and show the
        // nine-file toast.
        String[] names = new String[10];
        for (int i = 0; i < 10; i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            names[i] = ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString();
            CheckBox box = row.findViewById(R.id.cb_file_case);
            box.setChecked(true);
            assertEquals(i < 9, box.isChecked());
        }
        assertEquals("最多只能选择9个文件", ShadowToast.getTextOfLatestToast());

        // Pressing select ends with result code 1 and exactly nine paths, whose file names match
        // the first nine rows in the order they were checked.
        activity.findViewById(R.id.muc_file_select_btn).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        String[] paths = shadowOf(activity).getResultIntent().getStringArrayExtra("selectFilePathArray");
        assertEquals(9, paths.length);
        for (int i = 0; i < 9; i++) {
            assertEquals(names[i], new File(paths[i]).getName());
        }
    }
}
