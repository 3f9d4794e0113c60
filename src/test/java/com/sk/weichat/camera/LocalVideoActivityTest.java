/*
 * Checks LocalVideoActivity's list of the logged-in user's recorded videos. The video helper
 * writes a 2048-byte file to the cache directory and records it in VideoFileDao under an owner id;
 * the activity lists only the rows owned by mLoginUser. A MessageVideoFile posted on EventBus adds
 * a row, and the row's delete button removes the row, the file and the DAO record.
 */
package com.sk.weichat.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.R;
import com.sk.weichat.bean.VideoFile;
import com.sk.weichat.db.dao.VideoFileDao;
import com.sk.weichat.xmpp.MessageVideoFile;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoActivityTest {
    private static File video(String name, String owner) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        VideoFile videoFile = new VideoFile();
        videoFile.setOwnerId(owner);
        videoFile.setFilePath(file.getPath());
        // The stored length is 3 and the size is 2048; only the owner id and path matter to the
        // assertions below.
        videoFile.setFileLength(3);
        videoFile.setFileSize(2048);
        VideoFileDao.getInstance().addVideoFile(videoFile);
        return file;
    }

    @Test
    public void listsUsersVideosAddsRecordingAndDeletes() throws Exception {
        // The user id must be set before the activity is built, because the list is filtered by
        // it: of the three videos only a.mp4 and b.mp4 belong to 10001.
        IMAppHelper.getInstance().mLoginUser.setUserId("10001");
        video("a.mp4", "10001");
        video("b.mp4", "10001");
        video("other.mp4", "10002");
        LocalVideoActivity activity = Robolectric.buildActivity(LocalVideoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pull_refresh_list);
        // The list loads asynchronously, so the loop runs the main looper for up to 5 s of real
        // time until the adapter has rows.
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(2, list.getAdapter().getCount());

        File recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.mp4");
        recorded.createNewFile();
        EventBus.getDefault().post(new MessageVideoFile(recorded.getPath(), 4096, 7));
        // The count is checked right after post with no idling, so the event must update the
        // adapter on the posting thread.
        assertEquals(3, list.getAdapter().getCount());
        View top = list.getAdapter().getView(0, null, list);
        // The new row comes first; its duration 7 is shown as "7 秒" and its 4096 bytes as "4KB".
        assertEquals("7 秒", ((TextView) top.findViewById(R.id.length_tv)).getText().toString());
        assertEquals("4KB", ((TextView) top.findViewById(R.id.size_tv)).getText().toString());

        top.findViewById(R.id.delete_tv).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(recorded.exists());
        // The DAO still has a.mp4 and b.mp4 for 10001, so only the deleted video's record was
        // removed.
        assertEquals(2, VideoFileDao.getInstance().getVideoFiles("10001").size());
    }
}
