/*
 * Builds and caches the composite avatar of a single room, using the same steps as the multi-room
 * helper but without moving on to another room. start resets state and calls loadUserImage. That
 * method returns at once if the room is null, already has <roomId>.jpeg in headDir, or has no
 * stored members. Otherwise it downloads up to four member avatars on the calling thread, and
 * saveHeadWhenComplete pads them to five with defaults, renders them with GroupFaceUtil and writes
 * the JPEG. saveMember rebuilds the stored member table for a room from its member list.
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

public class RoomOneHeadHelper {

    private List<Bitmap> mBitmaps;
    private MucRoom room;
    /**
     * Number of avatars the composite waits for. It is -1 when none is pending, so
     * saveHeadWhenComplete ignores calls.
     */
    private int urlSize = -1;
    private int width;
    private int height;


    /**
     * Public and static, so it can be read without an instance; each composite is stored here as
     * <roomId>.jpeg.
     */
    public static final String headDir = Environment.getExternalStorageDirectory().getPath() + "/" + FrameworkManager.getInstance().getAppdir() + "/imhead";

    public RoomOneHeadHelper() {
        mBitmaps = new ArrayList<Bitmap>();

        width = Util.dip2px(IMAppHelper.getInstance().getContext(), 42.0F);
        height = width;
    }


    public RoomOneHeadHelper setRoom(MucRoom room) {
        this.room = room;
        return this;
    }


    public void start() {
        // Clears leftovers from an earlier run before starting.
        mBitmaps.clear();
        urlSize = -1;
        if (room == null) {
            return;
        }
        loadUserImage(room);
    }

    private void loadUserImage(MucRoom room) {
        // An existing file means the avatar is not rebuilt here even if membership changed;
        // deleting the file lets the next start rebuild it.
        if (room == null || new File(headDir, room.getId() + ".jpeg").exists()) {
            return;
        }
        List<RoomMember> lists = RoomMemberDao.getInstance().getRoomMember(room.getId());
        if (lists == null || lists.size() <= 0)
            return;
        // Capped at four avatars, which saveHeadWhenComplete tops up to five with defaults.
        urlSize = lists.size() <= 4 ? lists.size() : 4;
        for (int i = 0; i < urlSize; i++) {
            Bitmap bitmap = getImage(AvatarHelper.getAvatarUrl(lists.get(i).getUserId(), false));
            // Failed downloads become the default avatar, keeping one bitmap per member so that
            // mBitmaps.size() reaches urlSize.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(IMAppHelper.getInstance().getContext().getResources(),
                        LResourceUtil.getDrawableId(IMAppHelper.getInstance().getContext(), "quarador_im_avatar_normal"));
            }
            mBitmaps.add(bitmap);
            saveHeadWhenComplete(mBitmaps.size());
        }

    }

    private void saveHeadWhenComplete(int size) {
        // Acts only on the call where the last avatar has arrived. For example, with 2 members the
        // first call (size 1) is ignored, and the second (size 2) adds 3 defaults.
        if (size == urlSize) {
            if (5 - urlSize > 0) {
                for (int i = 0; i < 5 - urlSize; i++) {
                    Bitmap bitmap = BitmapFactory.decodeResource(IMAppHelper.getInstance().getContext().getResources(),
                            LResourceUtil.getDrawableId(IMAppHelper.getInstance().getContext(), "quarador_im_avatar_normal"));
                    mBitmaps.add(bitmap);
                }
            }
            Bitmap bitmap = GroupFaceUtil.createGroupFace(1, IMAppHelper.getInstance().getContext(),
                    mBitmaps.toArray(new Bitmap[mBitmaps.size()]));
            if (room != null) {
                File filePath = new File(headDir, room.getId() + ".jpeg");
                if (!filePath.getParentFile().exists()) {
                    filePath.getParentFile().mkdirs();
                }
                // Written at quality 100. Later start calls for this room return early because the
                // file now exists.
                Util.saveBitmapToFile(bitmap, filePath, 100);
            }
            mBitmaps.clear();
            urlSize = -1;
        }
    }

    /**
     * Downloads with GET and decodes the body. It returns null on a null path, a non-200 status,
     * an exception, or undecodable data. Only a 6000 ms connect timeout is set.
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
                byte buffer[] = new byte[2048]; // 内存
                int len = 0;
                while ((len = imageIs.read(buffer)) != -1) { // 还有数据
                    outstream.write(buffer, 0, len); // 把数据写入内存
                }
                byte[] data = outstream.toByteArray();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the returns inside try, so the streams and the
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


    /**
     * Replaces the stored members of the room. The old table is deleted first, so members no
     * longer in info.getMembers() do not remain.
     */
    private void saveMember(MucRoom info) {
        if (info == null) {
            return;
        }
        RoomMemberDao.getInstance().deleteRoomMemberTable(info.getId());
        // Each member's nickname fills both the user name and the card name.
        for (int i = 0; i < info.getMembers().size(); i++) {
            RoomMember member = new RoomMember();
            member.setRoomId(info.getId());
            member.setUserId(info.getMembers().get(i).getUserId());
            member.setUserName(info.getMembers().get(i).getNickName());
            member.setCardName(info.getMembers().get(i).getNickName());
            member.setRole(info.getMembers().get(i).getRole());
            member.setCreateTime(info.getMembers().get(i).getCreateTime());
            RoomMemberDao.getInstance().saveSingleRoomMember(info.getId(), member);
        }
    }


}
