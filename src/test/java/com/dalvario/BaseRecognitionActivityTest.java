/*
 * Checks BaseRecognitionActivity through a subclass that records what reaches its two abstract
 * hooks. It covers the camera request and its result, confidences from a local FaceCompareServer
 * and the toasts of a refused connection. It also covers how FaceCompareCallback turns each HTTP
 * answer or failure into an error code and a toast. Answers travel over Retrofit to the main
 * looper, so tests that submit photos idle that looper until an answer or a toast appears.
 */
package com.dalvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonSyntaxException;
import com.util.PhotoPath;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.FaceCompareServer;

@RunWith(RobolectricTestRunner.class)
public class BaseRecognitionActivityTest {
    /**
     * Records instead of acting, so each test can count what the base class passed to
     * onActivityResultOK and recognitionFinish.
     */
    public static class RecognitionActivity extends BaseRecognitionActivity {
        final ArrayList<Intent> resultsOK = new ArrayList<>();
        final ArrayList<Double> confidences = new ArrayList<>();

        @Override
        protected void onActivityResultOK(int requestCode, int resultCode, Intent data) {
            resultsOK.add(data);
        }

        @Override
        protected void recognitionFinish(double confidence) {
            confidences.add(confidence);
        }
    }

    /**
     * JUnit builds a new test object per test, so each test starts with its own created and
     * resumed activity and empty lists.
     */
    private final RecognitionActivity activity = Robolectric.setupActivity(RecognitionActivity.class);

    /**
     * Makes a 64 x 64 image in color with columns 16 to 31 in stripe. On the server's 8 x 8 grid
     * that band fills grid columns 2 and 3 exactly, so swapping the two colours changes every cell
     * by the full grey range.
     */
    private static Bitmap bitmap(int color, int stripe) {
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 16; x++) {
                bmp.setPixel(x + 16, y, stripe);
            }
        }
        return bmp;
    }

    /** Idles the main looper, where Retrofit delivers, until the activity has count answers or a toast shows. */
    private void awaitAnswers(int count) throws InterruptedException {
        // 500 rounds of 20 ms cap the wait near 10 seconds; a toast ends it, because failures show
        // toasts instead of giving an answer.
        for (int i = 0; i < 500 && activity.confidences.size() < count && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void takePictureSendsTheCameraIntentAndHandsOnOnlyOkResults() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture intent so that one can answer it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.takePicture();

        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
        // takePicture uses request code 80, and its output is a FileProvider content URI naming
        // the photo file created beforehand at PhotoPath.photoPath.
        assertEquals(80, sent.requestCode);
        Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.android.obdelor.myapplication.fileprovider", output.getAuthority());
        assertTrue(new File(PhotoPath.photoPath).exists());
        assertTrue(output.getPath().endsWith(new File(PhotoPath.photoPath).getName()));

        // A cancelled result must not reach onActivityResultOK; only RESULT_OK passes, with the
        // same Intent.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, activity.resultsOK.size());
        Intent data = new Intent();
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, data);
        assertEquals(1, activity.resultsOK.size());
        assertEquals(data, activity.resultsOK.get(0));
    }

    @Test
    public void recognitionSubmitReportsTheServiceConfidence() throws Exception {
        try (FaceCompareServer server = new FaceCompareServer()) {
            BaseRecognitionActivity.faceCompareUrl = server.url();
            // Equal images score 100 on that server, hence above 99; the second pair has its
            // colours swapped and must score lower.
            activity.recognition_submit(bitmap(Color.WHITE, Color.BLACK), bitmap(Color.WHITE, Color.BLACK));
            awaitAnswers(1);
            activity.recognition_submit(bitmap(Color.WHITE, Color.BLACK), bitmap(Color.BLACK, Color.WHITE));
            awaitAnswers(2);
        }
        assertEquals(2, activity.confidences.size());
        assertTrue(activity.confidences.get(0) > 99);
        assertTrue(activity.confidences.get(1) < activity.confidences.get(0));
        // No toast means neither call went down an error path.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedConnectionShowsTheErrorToasts() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BaseRecognitionActivity.faceCompareUrl = "http://127.0.0.1:" + port + "/face/v1/compare";
        activity.recognition_submit(bitmap(Color.WHITE, Color.BLACK), bitmap(Color.WHITE, Color.BLACK));
        awaitAnswers(1);
        // A general toast comes first and the one naming the fault comes last.
        assertTrue(ShadowToast.showedToast("调用出错!"));
        assertEquals("连接服务器异常", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.confidences.size());
    }

    /**
     * Fills FaceCompareCallback's hooks with recorders; the application context is enough for its
     * toasts.
     */
    static class RecordingCallback extends FaceCompareCallback<COMFaceCompareCloudResponse> {
        final ArrayList<Integer> codes = new ArrayList<>();
        COMFaceCompareCloudResponse success;

        @Override
        protected Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        protected void onSuccess(COMFaceCompareCloudResponse response) {
            success = response;
        }

        @Override
        protected void onErrorCode(int errorCode) {
            codes.add(errorCode);
        }
    }

    /**
     * Puts one collection entry per state given, so no states gives an empty collection.
     */
    private static COMFaceCompareCloudResponse answer(String... states) {
        COMFaceCompareCloudResponse response = new COMFaceCompareCloudResponse();
        response.collection = new ArrayList<>();
        for (String state : states) {
            COMFaceCompareCloudResponse.CollectionsInfo info = new COMFaceCompareCloudResponse.CollectionsInfo();
            info.state = state;
            response.collection.add(info);
        }
        return response;
    }

    @Test
    public void callbackGivesEachAnswerItsCode() {
        RecordingCallback callback = new RecordingCallback();
        // Traced: HTTP 500 gives 80, an empty collection gives 81, a state other than SUCCESS
        // gives 81, and SUCCESS gives 82 as well as onSuccess. The Call argument is not needed on
        // this path, so null is passed.
        callback.onResponse(null, Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "")));
        callback.onResponse(null, Response.success(answer()));
        callback.onResponse(null, Response.success(answer("NO_FACE")));
        assertNull(callback.success);
        callback.onResponse(null, Response.success(answer("SUCCESS")));
        assertEquals(java.util.Arrays.asList(80, 81, 81, 82), callback.codes);
        assertNotNull(callback.success);
    }

    @Test
    public void callbackFailureToastsTellTheKindOfFault() {
        // onFailure needs a real Call, so one is built but never executed; its @Url overrides the
        // base URL.
        Call<COMFaceCompareCloudResponse> call = new Retrofit.Builder().baseUrl("http://127.0.0.1/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(RecognitionAPI.class).faceCompareCloud("http://127.0.0.1/face/v1/compare",
                        java.util.Collections.singletonMap("appKey", RequestBody.create(MediaType.parse("text/plain"), "key")));
        RecordingCallback callback = new RecordingCallback();
        // Each fault kind gets its own toast text, with the plain IOException taking the catch-all
        // one, while all four report code 86.
        Throwable[] faults = {new JsonSyntaxException("x"), new SocketTimeoutException(), new ConnectException(), new java.io.IOException()};
        String[] toasts = {"数据解析出错", "连接超时", "连接服务器异常", "获取网络数据失败"};
        for (int i = 0; i < faults.length; i++) {
            callback.onFailure(call, faults[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(java.util.Arrays.asList(86, 86, 86, 86), callback.codes);
    }
}
