/*
 * Builds composite group avatars for a list of rooms, one room at a time, and caches each one as
 * <roomId>.jpeg under headDir. start picks the room at index current, and loadUserImage downloads
 * up to four member avatars over HTTP on the calling thread. saveHeadWhenComplete then pads them
 * to five, draws the composite, saves it, advances current and calls start again. mBitmaps,
 * urlSize and current are shared across these calls, so each room finishes before the next begins.
 * Each room adds nested calls to the stack.
 */
package com.sk.weichat.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.quarador.android.FrameworkManager;
import com.quarador.android.util.LResourceUtil;
import com.quarador.android.util.Util;
import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.RoomMember;
import com.sk.weichat.bean.message.MucRoom;
import com.sk.weichat.db.dao.RoomMemberDao;
import com.sk.weichat.ui.circularImageView.GroupFaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RoomHeadHelper {

    /**
     * Index of the next room to process. It is kept between start calls, so a second start resumes
     * where the last run stopped rather than at zero.
     */
    private int current = 0;

    private List<Bitmap> mBitmaps;
    private List<MucRoom> rooms;
    /**
     * -1 means no composite is pending, so saveHeadWhenComplete does nothing between rooms.
     */
    private int urlSize = -1;
    private int width;
    private int height;

    /**
     * Directory of cached composites; a room whose <roomId>.jpeg already exists here is skipped.
     */
    private String headDir = Environment.getExternalStorageDirectory().getPath() + "/" + FrameworkManager.getInstance().getAppdir() + "/imhead";

    public RoomHeadHelper() {
        mBitmaps = new ArrayList<Bitmap>();
        width = Util.dip2px(IMAppHelper.getInstance().getContext(), 42.0F);
        height = width;
    }


    public RoomHeadHelper setRooms(List<MucRoom> rooms) {
        this.rooms = rooms;
        return this;
    }


    public void start() {
        mBitmaps.clear();
        urlSize = -1;
        if (rooms == null || rooms.size() <= 0 || rooms.size() <= 2) {
            //群组不超过2个时不处理
            return;
        }
        // Clamps a negative index back to zero.
        if (0 >= current) {
            current = 0;
        }
        // Once current reaches rooms.size() the chain simply ends, with no callback.
        if (rooms.size() > current) {
            loadUserImage(current);
        }
    }

    private void loadUserImage(int current) {
        MucRoom room = rooms.get(current);
        // Null rooms and rooms that already have a cached file are skipped by advancing current
        // and restarting.
        if (room == null || new File(headDir, room.getId() + ".jpeg").exists()) {
            this.current++;
            start();
            return;
        }
        List<RoomMember> lists = RoomMemberDao.getInstance().getRoomMember(room.getId());
        if (lists == null || lists.size() <= 0) {
            this.current++;
            start();
            return;
        }
        // At most four members are used: 3 members give urlSize 3, and 9 members give 4.
        urlSize = lists.size() <= 4 ? lists.size() : 4;
        for (int i = 0; i < urlSize; i++) {
            Bitmap bitmap = getImage(AvatarHelper.getAvatarUrl(lists.get(i).getUserId(), true));
            // A failed or undecodable download falls back to the default avatar, so mBitmaps grows
            // by one per member and the size check in saveHeadWhenComplete is reached.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(IMAppHelper.getInstance().getContext().getResources(),
                        LResourceUtil.getDrawableId(IMAppHelper.getInstance().getContext(), "quarador_im_avatar_normal"));
            }
            mBitmaps.add(bitmap);
            // Only the call where mBitmaps.size() equals urlSize does any work.
            saveHeadWhenComplete(mBitmaps.size());
        }
    }

    private void saveHeadWhenComplete(int size) {
        if (size == urlSize) {
            //用默认头像补足5个
            if (5 - urlSize > 0) {
                // Example: urlSize 3 adds 2 defaults and urlSize 4 adds 1, so the composite gets
                // five bitmaps.
                for (int i = 0; i < 5 - urlSize; i++) {
                    Bitmap bitmap = BitmapFactory.decodeResource(IMAppHelper.getInstance().getContext().getResources(),
                            LResourceUtil.getDrawableId(IMAppHelper.getInstance().getContext(), "quarador_im_avatar_normal"));
                    mBitmaps.add(bitmap);
                }
            }
            Bitmap bitmap = GroupFaceUtil.createGroupFace(1, IMAppHelper.getInstance().getContext(),
                    mBitmaps.toArray(new Bitmap[mBitmaps.size()]));
            MucRoom info = rooms.get(current);
            if (info != null) {
                File filePath = new File(headDir, info.getId() + ".jpeg");
                if (!filePath.getParentFile().exists()) {
                    filePath.getParentFile().mkdirs();
                }
                // Saved at quality 100. The exists check in loadUserImage keeps this file from
                // being regenerated on later runs.
                Util.saveBitmapToFile(bitmap, filePath, 100);
            }
            mBitmaps.clear();
            current++;
            // Reset before start so no pending composite state carries over to the next room.
            urlSize = -1;
            start();
        }

    }

    /**
     * Fetches a URL with GET and decodes the whole body as a Bitmap. It returns null for a null
     * path, a non-200 status, any exception, or bytes BitmapFactory cannot decode. The 6000 ms
     * value is the connect timeout.
     */
    public Bitmap getImage(String path) {
        if (path == null) {
            return null;
        }
        InputStream imageIs = null;
        ByteArrayOutputStream outstream = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                imageIs = conn.getInputStream();
                outstream = new ByteArrayOutputStream();
                // The body is copied into memory in 2048-byte chunks before decoding.
                byte buffer[] = new byte[2048];
                int len = 0;
                while ((len = imageIs.read(buffer)) != -1) {
                    outstream.write(buffer, 0, len);
                }
                byte[] data = outstream.toByteArray();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the return inside try, so the streams and the
            // connection are released.
            try {
                if (imageIs != null) {
                    imageIs.close();
                }
                if (outstream != null) {
                    outstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
