/*
 * Prepares the host before the activity exists, then drives it. The USB reader is attached and
 * faceCompareUrl is pointed at a local server before setupActivity, because onCreate opens the
 * reader. Only then are the card read and the photos compared. The main looper is idled in a loop,
 * because Retrofit delivers its answer there.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvario.BaseRecognitionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.FaceCompareServer;
import stubs.ShadowCardReaderConnection;

/**
 * Runs ExampleActivity under Robolectric, its host here, with the stand-ins from stubs/: the USB
 * reader, the readTwoCard-lib library and the face-compare service. Not part of the test suite:
 * mvn -B -q -Pexample test -Dimages=one.jpg,two.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // With no property the split gives one empty element, so the check fails with the usage
        // message.
        String[] images = System.getProperty("images", "").split(",");
        if (images.length != 2) {
            throw new IllegalArgumentException("name two image files: -Dimages=one.jpg,two.jpg");
        }
        ShadowCardReaderConnection.attach(RuntimeEnvironment.getApplication());
        try (FaceCompareServer server = new FaceCompareServer()) {
            BaseRecognitionActivity.faceCompareUrl = server.url();
            ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
            activity.readCard("EXAMPLE-APPKEY");
            activity.compare(images[0], images[1]);
            // At most 500 rounds of 20 ms, about 10 seconds; any toast ends it early, since errors
            // are shown as toasts.
            for (int i = 0; i < 500 && !activity.answered && ShadowToast.shownToastCount() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!activity.answered) {
                System.out.println("no confidence: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
