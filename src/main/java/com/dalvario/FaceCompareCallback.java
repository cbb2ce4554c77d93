/*
 * Turns Retrofit's result into numeric codes plus an onSuccess call, leaving the context, the
 * success handling and the code handling to subclasses. onResponse checks the HTTP status and then
 * the first entry's state. onFailure covers transport and parsing errors, with a toast chosen by
 * exception type.
 */
package com.dalvario;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class FaceCompareCallback<T extends COMFaceCompareCloudResponse> implements Callback<T> {
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        // A non-2xx status or a null body yields 80. An empty list, a first state other than
        // "SUCCESS", or any exception, such as a null collection or state, yields 81.
        if (response.isSuccessful() && response.body() != null) {
            try {
                if (response.body().collection.size() == 0) {
                    onErrorCode(81);
                    return;
                }
                if (response.body().collection.get(0).state.equals("SUCCESS")) {
                    // 82 is reported before onSuccess, so a subclass sees the code first and the
                    // result second.
                    onErrorCode(82);
                    onSuccess(response.body());
                } else {
                    onErrorCode(81);
                }

            } catch (Exception e) {
                e.printStackTrace();
                onErrorCode(81);
            }
        } else {
            onErrorCode(80);
        }

    }

    public void onFailure(@NonNull Call<T> call, @NonNull Throwable throwable) {
        // 86 is sent before the toast, so code handlers run on every failure whatever its type.
        onErrorCode(86);
        Request request = call.request();

        // The body carries the app credentials, so only the request line is logged
        Log.i("TAG_NETWORK", "the request body is:" + request.toString());

        // The checks run in order, and a throwable that matches none of the three types gets the
        // generic message.
        if (throwable instanceof JsonSyntaxException) {
            Toast.makeText(getContext(), "数据解析出错", Toast.LENGTH_SHORT).show();
        } else if (throwable instanceof SocketTimeoutException) {
            Toast.makeText(getContext(), "连接超时", Toast.LENGTH_SHORT).show();
        } else if (throwable instanceof ConnectException) {
            Toast.makeText(getContext(), "连接服务器异常", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "获取网络数据失败", Toast.LENGTH_SHORT).show();
        }

    }

    @NonNull
    protected abstract Context getContext();

    protected abstract void onSuccess(T faceCompareCloudResponse);

    protected abstract void onErrorCode(int errorCode);
}
