// Stand-in for the JieCao video player (fm.jiecao:jiecaovideoplayer, an AAR): a frame with a thumbnail that plays its URL in a VideoView on click.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

public class JCVideoPlayer extends FrameLayout {
    private static JCVideoPlayer sPlaying;
    public ImageView thumbImageView;
    public String url;
    private VideoView mVideoView;

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = new ImageView(context);
        addView(thumbImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseAllVideos();
                mVideoView = new VideoView(getContext());
                addView(mVideoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mVideoView.setVideoPath(url);
                mVideoView.start();
                sPlaying = JCVideoPlayer.this;
            }
        });
    }

    /**
     * Only stores the URL: screen and objects are ignored here, unlike JieCao, where they choose
     * the screen mode and give the title.
     */
    public void setUp(String url, int screen, Object... objects) {
        this.url = url;
    }

    /**
     * Always false, unlike JieCao, which returns true when it handled the back press by leaving
     * full screen.
     */
    public static boolean backPress() {
        return false;
    }

    public static void releaseAllVideos() {
        if (sPlaying != null && sPlaying.mVideoView != null) {
            sPlaying.mVideoView.stopPlayback();
            sPlaying.removeView(sPlaying.mVideoView);
            sPlaying.mVideoView = null;
        }
        sPlaying = null;
    }
}
