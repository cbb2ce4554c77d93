/*
 * Runs UpdateUtils.downloadAPK against Robolectric's DownloadManager. The queued request is read
 * back from the manager, given a final status, and its completion broadcast is delivered on the
 * main looper. On success the app must start the package installer on the download and drop its
 * receiver. On failure it shows a toast.
 */
package com.obdeLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    /** Starts the download, ends it with the status given and hands the completion broadcast to the app. */
    private DownloadManager.Request download(int status) {
        UpdateUtils.getInstance(context).downloadAPK("http://localhost/update/app.apk", "app-2.0.apk", "版本更新");
        Cursor cursor = manager.query(new DownloadManager.Query());
        // Exactly one download is queued per test, so the first row is the app's.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        DownloadManager.Request request = ((ShadowDownloadManager) shadowOf(manager)).getRequest(id);
        // The status is set before the broadcast so that the app sees it when it handles the
        // completion.
        shadowOf(request).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper, so the looper must be idled before any assert.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void downloadIsQueuedAndItsCompletionStartsTheInstall() {
        DownloadManager.Request request = download(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("http://localhost/update/app.apk", shadowOf(request).getUri().toString());
        assertEquals("版本更新", shadowOf(request).getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, shadowOf(request).getNotificationVisibility());
        // The file goes into a folder named after the package, under the file name given.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/com.android.obdelor.myapplication/app-2.0.apk"));

        Intent install = shadowOf(context).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The receiver is unregistered after the first completion.
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void failedDownloadShowsTheToast() {
        download(DownloadManager.STATUS_FAILED);
        assertEquals("下载更新失败", ShadowToast.getTextOfLatestToast());
    }
}
