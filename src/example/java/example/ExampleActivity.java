/*
 * Builds an OTGReadCardAPI in onCreate, with the activity as both its context and its
 * ActiveCallBack, then hands the library one decode server. readCard needs onCreate to have run,
 * because it uses the cardAPI set there. A read answers at once with a return code. A comparison
 * answers later through recognitionFinish, which sets answered for a caller that polls.
 */
package example;

import android.content.Intent;
import android.os.Bundle;

import com.dalvario.BaseRecognitionActivity;
import com.obdeLor.ActiveCallBack;
import com.obdeLor.OTGReadCardAPI;
import com.obdeLor.Serverinfo;
import com.obdeLor.eCardType;
import com.util.ImageUtil;

import java.util.ArrayList;

/**
 * An app's part, as an app would write it: it opens the card reader, sets its decode server,
 * reads a card with its AppKey and compares two photos. It prints what each call returned.
 */
public class ExampleActivity extends BaseRecognitionActivity implements ActiveCallBack {
    private OTGReadCardAPI cardAPI;
    /**
     * Set only by recognitionFinish; ExampleRun polls it to know when to stop waiting.
     */
    boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardAPI = new OTGReadCardAPI(this, this, true);
        System.out.println("GetVersion: " + cardAPI.GetVersion());
        Serverinfo server = new Serverinfo();
        server.szIP = "localhost";
        server.nPort = 9018;
        ArrayList<Serverinfo> servers = new ArrayList<>();
        servers.add(server);
        cardAPI.setServerInfo(servers, new ArrayList<Serverinfo>(), true);
    }

    void readCard(String appKey) {
        // A null Intent reads through the USB reader; the tests show 90 for a good read and 41 for
        // a failed one.
        int ret = cardAPI.NfcReadCard(appKey, "请放置身份证", null, eCardType.eTwoGeneralCard, "", true);
        System.out.println("NfcReadCard: " + ret);
        System.out.println("GetErrorCode: " + cardAPI.GetErrorCode() + ", GetErrorInfo: " + cardAPI.GetErrorInfo());
    }

    void compare(String onePath, String twoPath) {
        // getPortraitBitmap turns EXIF-rotated photos upright and gives null for a missing file;
        // the answer arrives later in recognitionFinish or as an error toast.
        recognition_submit(ImageUtil.getPortraitBitmap(onePath), ImageUtil.getPortraitBitmap(twoPath));
    }

    @Override
    protected void recognitionFinish(double confidence) {
        System.out.println("recognitionFinish: confidence " + confidence);
        answered = true;
    }

    @Override
    protected void onActivityResultOK(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void readProgress(int progress) {
        System.out.println("readProgress: " + progress);
    }

    @Override
    public void setUserInfo(String userinfo) {
        System.out.println("setUserInfo: " + userinfo);
    }

    @Override
    public void DeviceOpenFailed(boolean nfc, boolean usb) {
        System.out.println("DeviceOpenFailed: nfc " + nfc + ", usb " + usb);
    }
}
