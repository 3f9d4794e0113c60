/*
 * Starts the LMediaRecorder singleton on the microphone with AMR-NB at 8000, stops it, checks that
 * the output is a .amr file in the app's audio folder, and releases the recorder.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaRecorder;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LMediaRecorderTest {

	@Test
	public void recordsAnAmrFileUnderTheAppFolder() {
		LMediaRecorder recorder = LMediaRecorder.getInstance();
		// start reports success as a boolean, so a false here fails before getPath is read.
		assertTrue(recorder.start(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.AudioEncoder.AMR_NB, 8000));
		recorder.stop();
		File file = new File(recorder.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "quarador/audio"), file.getParentFile());
		assertTrue(file.getName().endsWith(".amr"));
		recorder.destroy();
	}
}
