/*
 * Downloads an APK through the system DownloadManager into a folder under the public Downloads
 * directory, then opens the package installer when that download finishes. downloadAPK deletes any
 * old file, enqueues the request, stores the download id and path, and registers a receiver for
 * completion broadcasts. The receiver looks up the status by the stored id and starts the
 * installer or shows a failure toast. All of this state lives in one shared instance, so
 * getInstance must supply a context before downloadAPK is called.
 */
package com.obdeLor;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class UpdateUtils {

    /**
     * Created eagerly, so every caller shares the same download id, path and receiver.
     */
    private static UpdateUtils instance = new UpdateUtils();
    private static Context mContext;
    private long downloadId;
    private DownloadManager downloadManager;
    private String path;
    private String name;

    private UpdateUtils() {

    }


    /**
     * Each call replaces the stored context, and the most recent one is used to register the
     * receiver, start the installer and show toasts.
     */
    public static UpdateUtils getInstance(Context context) {
        mContext = context;
        return instance;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cur = downloadManager.query(query);
            // If the query returns no row, nothing is done and the receiver stays registered.
            if (cur.moveToFirst()) {
                int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        // Unfinished states leave the receiver registered so that a later
                        // broadcast can be checked again.
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Uri downloadUri = downloadManager.getUriForDownloadedFile(downloadId);
                        if (downloadUri != null) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                installIntent.setDataAndType(downloadUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                installIntent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                            }
                            mContext.startActivity(installIntent);
                        }
                        // Unregisters even when no Uri was found, so each new download must go
                        // through downloadAPK to register again.
                        context.unregisterReceiver(this);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(mContext, "下载更新失败", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        break;
                }
            }
            cur.close();
        }
    };

    public void downloadAPK(String versionUrl, String versionName, String title) {
        // Builds the same location that setDestinationInExternalPublicDir uses below, so the pre-N
        // branch opens the downloaded file. For a versionName of app.apk this is the Downloads
        // directory plus com.android.obdelor.myapplication/app.apk.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/com.android.obdelor.myapplication/" + versionName;
        // Removes a file left at that path by an earlier download, and any failure is ignored.
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
        name = versionName;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionUrl));
        // 设置是否允许漫游状态下载
        request.setAllowedOverRoaming(false);
        // 下载时，通知栏显示途中
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
//不设置的话，在通知栏显示的文件名是保存到本地时的名称
        request.setTitle(title);
        request.setVisibleInDownloadsUi(true);
        //保存到sd卡下载目录里的com.android.obdelor.myapplication文件夹里（Android 10 起只接受标准目录）
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "com.android.obdelor.myapplication/" + versionName);
        //Context.DOWNLOAD_SERVICE表示调用系统的下载服务
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        //发送下载任务
        downloadId = downloadManager.enqueue(request);
        // The receiver gets every download-complete broadcast and picks out its own download by
        // the stored downloadId.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
