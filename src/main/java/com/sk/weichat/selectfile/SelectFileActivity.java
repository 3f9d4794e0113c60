/*
 * Lets the user pick up to maxOpt local files, grouped by their parent folder, and returns the
 * chosen paths to the calling activity. A background thread queries MediaStore by file extension
 * into five category maps, and the Handler redraws the highlighted tab once that tab's category is
 * filled. selectTitle points dirs and cuttDatas at one category map, and FileListAdapter reads
 * both to build folder groups and file rows. Checking a row adds its bean to opt and adds its
 * length to cuttSize, which drive the confirm button's count and the size label. The confirm
 * button returns the paths in opt with result code 1.
 */
package com.sk.weichat.selectfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sk.weichat.R;
import com.sk.weichat.db.InternationalizationHelper;
import com.sk.weichat.ui.LFormTitleView;
import com.sk.weichat.util.XfileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectFileActivity extends Activity {
    /**
     * Text colour of an unselected tab; selectColor marks the highlighted tab, whose underline
     * view is also made visible.
     */
    private static final int normalColor = Color.parseColor("#ff515151");
    private static final int selectColor = Color.parseColor("#2296E7");
    private ExpandableListView expandableListView;
    /**
     * Folder names of the current tab, in the key order of cuttDatas; a group position in the
     * adapter is an index into this list.
     */
    private List<String> dirs = new ArrayList<>();
    private String dir;
    // 当前操作的文件
    private Map<String, UpFileBean> opt = new LinkedHashMap<>();
    // 当前分类显示的数据
    private Map<String, ArrayList> cuttDatas;
    /**
     * Created in initView before the first selectTitle call, because selectTitle ends by calling
     * notifyDataSetChanged on it.
     */
    private FileListAdapter fileListAdapter;
    // 所选择的文件的大小
    private long cuttSize = 0;
    // 允许选择的最大文件数量
    public int maxOpt = 9;
    private Button mBtn;
    //用于显示所选择文件的大小
    private TextView mTextView;
    private Context mContext;

    // 扫描文件得到的数据
    Map<String, ArrayList> imgDatas = new LinkedHashMap<>();
    /**
     * Each map goes from a parent folder name to the beans found in that folder; LinkedHashMap
     * keeps folders in the order they were first seen.
     */
    Map<String, ArrayList> vidDatas = new LinkedHashMap<>();
    Map<String, ArrayList> wodDatas = new LinkedHashMap<>();
    Map<String, ArrayList> apkDatas = new LinkedHashMap<>();
    Map<String, ArrayList> txtDatas = new LinkedHashMap<>();
    /**
     * Index i of this list and of viewList is tab i, because initView adds them in tab order:
     * video, pictures, documents, apps, other.
     */
    private List<TextView> textViewList = new ArrayList<>();
    private List<View> viewList = new ArrayList<>();

    /**
     * The handler is built while the activity is constructed on the main thread, so the refresh
     * runs on the UI thread as the adapter requires. The highlighted tab is shown once its files
     * are scanned: images (tab 1) at message 1, video and audio (tab 0) at 2, the rest at 4.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == new int[]{2, 1, 4, 4, 4}[currentIndex]) {
                selectTitle(currentIndex);
            }
        }
    };
    /**
     * Stays -1 only until initView calls selectTitle(0), which happens in onCreate before the scan
     * thread starts, so the handler never indexes its array with -1.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_add_muc_file);
        initView();
        // permission() returns true, so onCreate always starts the scan.
        if (permission()) {
            initData();
        }
    }

    /**
     * 在后台线程中扫描本地各类文件
     */
    public void initData() {
        // MediaStore queries can be slow, so they run off the UI thread; each message tells the
        // handler that a category is scanned.
        new Thread() {
            @Override
            public void run() {
                //查询文件
                query("png", imgDatas, 1, 10 * 1024);
                query("jpg", imgDatas, 1, 10 * 1024);
                query("bmp", imgDatas, 1, 10 * 1024);
                // Signals that all image formats are in imgDatas; the handler refreshes only if
                // the pictures tab (index 1) is showing.
                mHandler.sendEmptyMessage(1);
                // Size floors are in bytes: mp3 files must exceed 1 MiB (1048576 bytes), mp4 5 MiB
                // and avi 10 MiB, so small clips are left out.
                query("mp3", vidDatas, 2, 1 * 1024 * 1024);
                query("mp4", vidDatas, 3, 5 * 1024 * 1024);
                query("avi", vidDatas, 3, 10 * 1024 * 1024);
                mHandler.sendEmptyMessage(2);
                query("ppt", wodDatas, 4, 10 * 1024);
                query("pptx", wodDatas, 4, 10 * 1024);
                query("xlsx", wodDatas, 5, 10 * 1024);
                query("xls", wodDatas, 5, 10 * 1024);
                query("doc", wodDatas, 6, 10 * 1024);
                query("docx", wodDatas, 6, 10 * 1024);
                // Message 3 matches none of the handler's expected values, so the documents tab is
                // refreshed only by message 4, after pdf files are also added.
                mHandler.sendEmptyMessage(3);
                query("rar", txtDatas, 7, 20 * 1024);
                query("zip", txtDatas, 7, 20 * 1024);
                query("txt", txtDatas, 8, 10 * 1024);
                // pdf files are added to wodDatas, so they appear under the documents tab with
                // type 10, not under the other tab.
                query("pdf", wodDatas, 10, 10 * 1024);
                query("apk", apkDatas, 11, 100 * 1024);
                mHandler.sendEmptyMessage(4);
            }
        }.start();
    }

    /**
     * 获取指定类型的文件，类型、类型文件 、fileType、最小size 注意耗时
     */
    public void query(String format, Map<String, ArrayList> datas, int fileType, int minSize) {
        // Builds a SQL LIKE filter on the path column, so format "jpg" with minSize 10240 selects
        // rows whose path ends in ".jpg" and whose size is over 10240 bytes, newest modified
        // first.
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),// 外部存储中的所有文件
                new String[]{
                        MediaStore.Files.FileColumns.TITLE,//string 文档标题
                        MediaStore.Files.FileColumns.DISPLAY_NAME,//string 文档显示名称
                        MediaStore.Files.FileColumns.DATA,//string 文档文件路径 对应file的absolutePath
                        MediaStore.Files.FileColumns.SIZE,//long 文档文件字节大小
                }, //查询对应列
                MediaStore.Files.FileColumns.DATA + " like \"%." + format + "\"" + " and " +
                        MediaStore.Files.FileColumns.SIZE + " > " + minSize, //查询条件
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");

        // A null cursor means the query returned nothing usable, and the map is left as it was.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                if (TextUtils.isEmpty(name)) {
                    name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                }
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                // The map key is the parent folder's name only, not its full path:
                // "/storage/emulated/0/DCIM/a.jpg" splits to [..., "DCIM", "a.jpg"], giving key
                // "DCIM", so folders of the same name in different places share one group.
                String[] strings = path.split("/");
                String key = strings[strings.length - 2];
                ArrayList<UpFileBean> fs;
                // Several calls can share one map (png, jpg and bmp all fill imgDatas), so an
                // existing folder list is extended rather than replaced; putting an existing key
                // back keeps its place in the LinkedHashMap.
                if (datas.containsKey(key)) {
                    fs = datas.get(key);
                } else {
                    fs = new ArrayList<>();
                }
                UpFileBean bean = new UpFileBean();
                // The type code picks the row icon in fillFileInco, so it must match one of the
                // cases handled there.
                bean.type = fileType;
                bean.file = new File(path);
                fs.add(bean);
                datas.put(key, fs);
            }
            // Closed only after every row has been read into the map.
            cursor.close();
        }
    }

    /**
     * Builds the title bar, list, tab headers and confirm button; the tab views are registered
     * here so that selectTitle can index them.
     */
    private void initView() {
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        LFormTitleView titleView = new LFormTitleView(SelectFileActivity.this);
        titleView.setTitle(InternationalizationHelper.getString("JXMyFileVC_SelFile"));
        titleView.setTitleGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleView.setListener(new LFormTitleView.ILFormTitleViewListener() {
            @Override
            public void onLFormTitleViewBackClick(View titleView) {
                finish();
            }

            @Override
            public void onLFormTitleViewButtonClick(View titleView, String buttonTitle) {
            }
        });
        titleLayout.addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mBtn = (Button) findViewById(R.id.muc_file_select_btn);
        mTextView = (TextView) findViewById(R.id.muc_file_select_tv);
        expandableListView = (ExpandableListView) findViewById(R.id.el_expandableListView);
        fileListAdapter = new FileListAdapter();
        expandableListView.setAdapter(fileListAdapter);
        // Starts at zero bytes and zero files, matching the initial values of cuttSize and opt.
        mTextView.setText(InternationalizationHelper.getString("SELECTED") + "0B");
        mBtn.setText(InternationalizationHelper.getString("JX_Confirm") + "(0)");

        TextView videoTextView = (TextView) findViewById(R.id.videoTextView);
        videoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTitle(0);
            }
        });
        View videpLine = findViewById(R.id.videpLine);
        // The video tab is added first so that it is index 0 in textViewList and viewList,
        // matching the vidDatas branch of selectTitle.
        textViewList.add(videoTextView);
        viewList.add(videpLine);

        TextView picTextView = (TextView) findViewById(R.id.picTextView);
        picTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTitle(1);
            }
        });
        View picLine = findViewById(R.id.picLine);
        textViewList.add(picTextView);
        viewList.add(picLine);


        TextView docTextView = (TextView) findViewById(R.id.docTextView);
        docTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTitle(2);
            }
        });
        View docLine = findViewById(R.id.docLine);
        textViewList.add(docTextView);
        viewList.add(docLine);

        TextView appTextView = (TextView) findViewById(R.id.appTextView);
        appTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTitle(3);
            }
        });
        View appLine = findViewById(R.id.appLine);
        textViewList.add(appTextView);
        viewList.add(appLine);

        TextView otherTextView = (TextView) findViewById(R.id.otherTextView);
        otherTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTitle(4);
            }
        });
        View otherLine = findViewById(R.id.otherLine);
        textViewList.add(otherTextView);
        viewList.add(otherLine);

        // Highlights the video tab at once, while the maps are still empty, and sets currentIndex
        // to 0 before any handler message can arrive.
        selectTitle(0);

        // Disabled until at least one file is checked; the checkbox listener enables it again.
        mBtn.setEnabled(false);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // opt is a LinkedHashMap, so the returned paths follow the order in which the
                // files were checked.
                List<File> files = new ArrayList<>();
                for (String s : opt.keySet()) {
                    files.add(opt.get(s).file);
                }
                String[] strs = new String[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    strs[i] = files.get(i).getPath();
                }
                Intent data = new Intent();
                data.putExtra("selectFilePathArray", strs);
                // The caller receives result code 1 and the String array under
                // "selectFilePathArray".
                setResult(1, data);
                // 销毁当前的activity
                finish();
            }
        });
    }

    /**
     * Copies the keys of the chosen category map into dirs and points cuttDatas at that map, so
     * the adapter reads the same map that produced dirs. Indexes 0 to 4 are video/audio, pictures,
     * documents, apps and other; any other index leaves the data as it was.
     */
    private void selectTitle(int index) {
        if (index == 0) {
            dirs.clear();
            for (String s : vidDatas.keySet()) {
                dirs.add(s);
            }
            cuttDatas = vidDatas;
        } else if (index == 1) {
            dirs.clear();
            for (String s : imgDatas.keySet()) {
                dirs.add(s);
            }
            cuttDatas = imgDatas;
        } else if (index == 2) {
            dirs.clear();
            for (String s : wodDatas.keySet()) {
                dirs.add(s);
            }
            cuttDatas = wodDatas;
        } else if (index == 3) {
            dirs.clear();
            for (String s : apkDatas.keySet()) {
                dirs.add(s);
            }
            cuttDatas = apkDatas;
        } else if (index == 4) {
            dirs.clear();
            for (String s : txtDatas.keySet()) {
                dirs.add(s);
            }
            cuttDatas = txtDatas;
        }
        // Restores the previous tab's colour and hides its underline before the new tab is
        // highlighted; when index equals currentIndex the same tab is reset and then highlighted
        // again.
        if (currentIndex != -1) {
            if (textViewList.get(currentIndex) != null) {
                textViewList.get(currentIndex).setTextColor(normalColor);
            }
            if (viewList.get(currentIndex) != null) {
                viewList.get(currentIndex).setVisibility(View.INVISIBLE);
            }
        }
        if (textViewList.get(index) != null) {
            textViewList.get(index).setTextColor(selectColor);
        }
        if (viewList.get(index) != null) {
            viewList.get(index).setVisibility(View.VISIBLE);
        }
        currentIndex = index;
        // Rebuilds the groups from the new dirs; called from the handler, it also shows files
        // scanned since the tab was first drawn.
        fileListAdapter.notifyDataSetChanged();
    }

    public void click(boolean all, UpFileBean bean) {
    }

    // 按目录分组显示文件的适配器
    class FileListAdapter extends BaseExpandableListAdapter {

        //返回所有一级选项数
        @Override
        public int getGroupCount() {
            // One group per folder in the current tab; zero before the scan fills the map.
            return dirs.size();
        }

        //返回每个一级选项对应的二级选项数
        @Override
        public int getChildrenCount(int groupPosition) {
            Log.d("SelectFile", "-->" + groupPosition);
            // dirs and cuttDatas are always set together in selectTitle, so every name in dirs is
            // a key of cuttDatas.
            return cuttDatas.get(dirs.get(groupPosition)).size();
        }

        // 返回的是分组数量，而不是分组对象
        @Override
        public Object getGroup(int groupPosition) {
            return dirs.size();
        }

        //获取指定分组的指定子节点对象
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return cuttDatas.get(dirs.get(groupPosition)).get(childPosition);
        }

        //获取指定分组的id，这个id必须唯一
        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, and hasStableIds returns true although the same ids point at
            // different items after a tab switch.
            return groupPosition;
        }

        //获取指定分组中指定子view的id
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        //分组和子选项是否持有稳定的id，就是说底层数据的改变会不会影响到它们
        @Override
        public boolean hasStableIds() {
            return true;
        }

        //获取显示指定组的视图对象
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_muc_file_title, null);
                holder = new GroupHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.tv_group);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            // The group header shows only the folder name, the same key query built from the path.
            holder.tv.setText(dirs.get(groupPosition));
            return convertView;
        }

        //获取显示指定分组中的指定子选项的视图
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup
                parent) {
            final FileHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_muc_file_bean, null);
                holder = new FileHolder();
                holder.ivInco = (ImageView) convertView.findViewById(R.id.iv_file_inco);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_file_name);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_file_time);
                holder.tvSize = (TextView) convertView.findViewById(R.id.tv_file_size);
                holder.cbCase = (CheckBox) convertView.findViewById(R.id.cb_file_case);
                convertView.setTag(holder);
            } else {
                holder = (FileHolder) convertView.getTag();
            }
            // 当前分组的目录名
            String s = dirs.get(groupPosition);
            // The listener below captures this list and the child position, so it changes the bean
            // behind the row at the time the view was bound.
            ArrayList<UpFileBean> list = cuttDatas.get(s);
            File file = list.get(childPosition).file;
            if (file != null) {
                holder.tvName.setText(file.getName());
                // Size and time come from the file itself at bind time, not from the MediaStore
                // row.
                holder.tvSize.setText(XfileUtils.fromatSize(file.length()));
                holder.tvTime.setText(XfileUtils.fromatTime(file.lastModified(), "MM-dd HH:mm"));

                // 复用的视图上还挂着上一个条目的监听，先移除再设置选中状态
                holder.cbCase.setOnCheckedChangeListener(null);
                // The checkbox state comes from the bean, so a recycled row shows the selection of
                // the file it now holds.
                holder.cbCase.setChecked(list.get(childPosition).selected);
                fillFileInco(list.get(childPosition).type, holder.ivInco, file);
                holder.cbCase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            // Refuses the check once opt already holds maxOpt files: with maxOpt
                            // 9, a tenth check shows the toast and is undone.
                            if (opt.size() > maxOpt - 1) {
                                Toast.makeText(mContext, "最多" + "只能选择" + maxOpt + "个文件", Toast.LENGTH_SHORT).show();
                                compoundButton.setChecked(false);
                                return;
                            }
                        }
                        // The bean is looked up again here so that opt and cuttSize use the file
                        // bound to this row.
                        UpFileBean bean = list.get(childPosition);
                        if (isChecked) {
                            // cuttSize is a running total in bytes: checking a 2048-byte file and
                            // then a 1024-byte one gives 3072.
                            cuttSize = cuttSize + bean.file.length();
                            bean.selected = true;
                            opt.put(bean.file.getAbsolutePath(), bean);
                        } else {
                            // Unchecking subtracts the file's current length from the running
                            // total and removes its path from opt.
                            cuttSize = cuttSize - bean.file.length();
                            opt.remove(bean.file.getAbsolutePath());
                        }
                        list.get(childPosition).selected = isChecked;
                        // The button is enabled only while at least one file is selected; its
                        // label shows the count, and the size label shows the byte total.
                        if (opt.size() > 0) {
                            mBtn.setEnabled(true);
                        } else {
                            mBtn.setEnabled(false);
                        }
                        mBtn.setText(InternationalizationHelper.getString("JX_Confirm") + "(" + opt.size() + ")");
                        mTextView.setText(InternationalizationHelper.getString("SELECTED") + XfileUtils.fromatSize(cuttSize));
                    }
                });

            }
            return convertView;
        }

        //如果要设置子选项是可单击的，那么该方法必须返回true
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }
    }

    /**
     * 填充文件对应的缩略图
     */
    public void fillFileInco(int type, ImageView imageView, File f) {
        // Only picture files (type 1) get a thumbnail decoded from the file; types 2 to 11 get a
        // fixed drawable, and any other value leaves the image view as it was.
        switch (type) {
            case 1:
                imageView.setImageBitmap(decodeBitmapFromFile(f.getAbsolutePath(), 120, 120));
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_y);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_v);
                break;
            case 4:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_p);
                break;
            case 5:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_x);
                break;
            case 6:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_w);
                break;
            case 7:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_z);
                break;
            case 8:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_t);
                break;
            case 10:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_f);
                break;
            case 11:
                imageView.setImageResource(R.drawable.ic_muc_flie_type_a);
                break;
        }
    }

    /**
     * 根据计算的inSampleSize，得到压缩后图片
     */
    private Bitmap decodeBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
        // pixels, so the size can be read cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // 调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels, shrunk by inSampleSize in each dimension.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 计算图片缩放 压缩
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1 when the image already fits within the requested size.
        int inSampleSize = 1;
        // Doubling continues while both half-dimensions, divided by the factor, still exceed the
        // target. For a 4000x3000 image and a 120x120 target, the halves are 2000 and 1500; the
        // factor grows 2, 4, 8, 16, and stops because 1500/16 = 93 is not over 120, giving about
        // 250x187 pixels.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Powers of two are used because BitmapFactory rounds inSampleSize down to a power
                // of two.
                inSampleSize *= 2;
            }
        }
        // The result is 1 or a power of two.
        return inSampleSize;
    }

    // 文件对象
    class UpFileBean {
        /**
         * One of the codes passed to query: 1 picture, 2 mp3, 3 video, 4 ppt, 5 xls, 6 doc, 7
         * archive, 8 txt, 10 pdf, 11 apk.
         */
        int type;
        File file;
        // 选中
        boolean selected = false;
    }

    /**
     * Holds one file row's child views in the row's tag, so getChildView can reuse an inflated row
     * without calling findViewById again.
     */
    class FileHolder {
        ImageView ivInco;
        TextView tvName;
        TextView tvTime;
        TextView tvSize;
        CheckBox cbCase;
    }

    /**
     * Holds a group row's folder-name TextView in the row's tag, reused by getGroupView.
     */
    class GroupHolder {
        TextView tv;
    }

    /**
     * Returns true with no check, so onCreate always calls initData.
     */
    private boolean permission() {
        return true;
    }
}
