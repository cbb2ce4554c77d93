/*
 * Retrofit posts the parts to the full URL given on each call, instead of the base URL, and parses
 * the JSON reply into COMFaceCompareCloudResponse.
 */
package com.dalvario;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public interface RecognitionAPI
{
    // 以 multipart 方式提交，map 的键是完整的表单名（可带 filename）
    @Multipart
    @POST
    Call<COMFaceCompareCloudResponse> faceCompareCloud(@Url String url, @PartMap Map<String, RequestBody> map);
}
