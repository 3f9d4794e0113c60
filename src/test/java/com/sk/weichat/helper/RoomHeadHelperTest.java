/*
 * Checks that RoomOneHeadHelper and RoomHeadHelper compose a room's head image from its members'
 * avatars and save it as a JPEG named after the room id. setUp points IMAppHelper's avatar base
 * URL at a LeapServer copy and places red 40×40 JPEGs for u1 and u2 under files/avatar/o and
 * files/avatar/t. Rooms are built by saving their members through RoomMemberDao, which is where
 * the helpers look members up. Each test runs a helper twice and sets the saved file's
 * modification time between runs, to show that an existing head is not written again.
 */
package com.sk.weichat.helper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.quarador.stub.LeapServer;
import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.RoomMember;
import com.sk.weichat.bean.message.MucRoom;
import com.sk.weichat.db.dao.RoomMemberDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomHeadHelperTest {
    private LeapServer server;

    @Before
    public void setUp() throws Exception {
        server = LeapServer.startCopy();
        // The URL is set on the static field, so any code that reads downloadAvatarUrlDefault
        // after this point fetches from this server.
        IMAppHelper.downloadAvatarUrlDefault = server.getUrl();
        for (String userId : new String[]{"u1", "u2"}) {
            for (String size : new String[]{"o", "t"}) {
                File file = new File(server.getDataDir(), "files/avatar/" + size + "/" + userId + ".jpg");
                file.getParentFile().mkdirs();
                Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the room id is set on the MucRoom. Its members exist only as RoomMemberDao rows saved
     * under that id, and a call with no user ids saves none.
     */
    private static MucRoom room(String id, String... userIds) {
        MucRoom room = new MucRoom();
        room.setId(id);
        for (String userId : userIds) {
            RoomMember member = new RoomMember();
            member.setUserId(userId);
            RoomMemberDao.getInstance().saveSingleRoomMember(id, member);
        }
        return room;
    }

    @Test
    public void roomHeadIsComposedOnceFromMemberAvatars() {
        // u3 has no avatar file on the server, yet a non-empty head is still written, so a missing
        // avatar does not stop the composition.
        MucRoom room = room("r1", "u1", "u2", "u3");
        new RoomOneHeadHelper().setRoom(room).start();
        File head = new File(RoomOneHeadHelper.headDir, "r1.jpeg");
        assertTrue(head.length() > 0);

        // The modification time is set to 1000; finding the same value after the second start
        // shows the existing file was left untouched.
        head.setLastModified(1000);
        new RoomOneHeadHelper().setRoom(room).start();
        assertEquals(1000, head.lastModified());
    }

    @Test
    public void listGoesPastARoomWithoutMembersAndKeepsSavedHeads() {
        // The memberless room comes first, so the remaining rooms show that the helper moves on
        // past it. r3 includes u9, who has no avatar.
        List<MucRoom> rooms = Arrays.asList(room("empty"), room("r2", "u1"), room("r3", "u2", "u9"));
        new RoomHeadHelper().setRooms(rooms).start();
        // The directory is built from external storage plus quarador/imhead, which
        // RoomOneHeadHelper.headDir is expected to match.
        File dir = new File(Environment.getExternalStorageDirectory(), "quarador/imhead");
        assertFalse(new File(dir, "empty.jpeg").exists());
        assertTrue(new File(dir, "r2.jpeg").exists());
        assertTrue(new File(dir, "r3.jpeg").exists());

        new File(dir, "r2.jpeg").setLastModified(1000);
        new RoomHeadHelper().setRooms(rooms).start();
        assertEquals(1000, new File(dir, "r2.jpeg").lastModified());
    }
}
