/*
 * Base for screens that photograph with the system camera and compare two face bitmaps through a
 * remote service. takePicture launches the camera and records the target file path, and
 * onActivityResult passes only successful results for that request on to the subclass.
 * recognition_submit compresses both bitmaps, posts them as a multipart form with Retrofit, and
 * reports the first match's confidence back through recognitionFinish. HTTP outcomes and failures
 * go through a FaceCompareCallback, whose error codes decide whether a toast is shown.
 */
package com.dalvario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.util.GASystemCamera;
import com.util.ImageUtil;
import com.util.PhotoPath;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseRecognitionActivity extends AppCompatActivity
{
    // 拍摄图片的请求码
    private final int takePictureRequestCode = 80;
    // 人脸比对服务地址
    public static String faceCompareUrl = "http://api.ailez.cn/face/v1/compare";

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    // 拍摄照片
    protected void takePicture()
    {
        // The path is read right after the call because takeCamera stores the new file's path
        // before launching the camera, so PhotoPath names the file the photo is written into.
        GASystemCamera.takeCamera(this, takePictureRequestCode);
        PhotoPath.photoPath = GASystemCamera.getCurrentPhotoPath();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with request code 80 reaches onActivityResultOK; cancelled captures and
        // other request codes are ignored. The field is a final int set from a constant, which
        // makes it a compile-time constant and lets it serve as a case label.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                switch (requestCode)
                {
                    case takePictureRequestCode:
                        onActivityResultOK(requestCode,resultCode,data);
                        break;
                }
                break;
        }
    }

    protected abstract void onActivityResultOK(int requestCode, int resultCode, Intent data);


    protected void recognition_submit(Bitmap src_pic, Bitmap dst_pic)
    {
        // Map holds the multipart request bodies, including the image files
        Map<String, RequestBody> map = new HashMap<>();
        map.put("appKey", createTextPart("YOUR_APP_KEY"));
        map.put("appSecret", createTextPart("YOUR_APP_SECRET"));

        // Each image is JPEG-encoded and stepped down until it is about 300 KB or less, or until
        // quality reaches 10; see compressBitmap.
        RequestBody requestFile1 = RequestBody.create(MediaType.parse("image/jpg"),
                ImageUtil.compressBitmap(src_pic, 300));

        RequestBody requestFile2 = RequestBody.create(MediaType.parse("image/jpg"),
                ImageUtil.compressBitmap(dst_pic, 300));

        // Part names expected by the server API
        map.put(buildFormDisposition("imageDataOne", "src.png"), requestFile1);
        map.put(buildFormDisposition("imageDataTwo", "dst.png"), requestFile2);

        // Create retrofit instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(faceCompareUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit requires a base URL that ends in a slash, which is why "/" is appended above.
        RecognitionAPI recognitionAPI = retrofit.create(RecognitionAPI.class);
        FaceCompareCallback<COMFaceCompareCloudResponse> callback = new FaceCompareCallback<COMFaceCompareCloudResponse>()
        {
            @NonNull
            @Override
            protected Context getContext()
            {
                // FaceCompareCallback uses this application context for its network-failure
                // toasts.
                return getApplicationContext();
            }

            @Override
            protected void onSuccess(COMFaceCompareCloudResponse response)
            {
                // The float confidence of the first entry is widened to double, and 0.0 is
                // reported when the list is empty.
                if (response.collection.size() > 0)
                    recognitionFinish(response.collection.get(0).confidence);
                else
                    recognitionFinish(0.0);
            }

            @Override
            protected void onErrorCode(int code)
            {
                // Code 82 is sent just before onSuccess, so it is ignored here. Codes 80, 81 and
                // 86 from the callback all show the generic error toast, and for 86 the callback
                // also shows its own network toast.
                switch (code)
                {
                    case 82:
                        break;

                    default:
                        Toast.makeText(BaseRecognitionActivity.this, "调用出错!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // The full service address is passed here together with the form map. enqueue runs the
        // request asynchronously, so recognitionFinish arrives after this method has returned.
        Call<COMFaceCompareCloudResponse> faceCompare = recognitionAPI.faceCompareCloud(faceCompareUrl, map);
        faceCompare.enqueue(callback);
    }

    protected abstract void recognitionFinish(double confidence);


    /* request body 定制 */

    // create requestBody type text/plain
    private static RequestBody createTextPart(String text)
    {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    // assemble Content-Disposition
    private static String buildFormDisposition(String name, String fileName)
    {
        // The outer quotes are left off so that, placed inside name="…", the key reads
        // name="imageDataOne"; filename="src.png" and the part carries a file name.
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("\"; filename=\"").append(fileName);
        return sb.toString();
    }
}
