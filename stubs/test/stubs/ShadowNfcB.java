package stubs;

import android.nfc.tech.NfcB;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for the ID card on NFC (a device): NfcB.transceive answers from the card that IdCard
 * presents. connect, isConnected and close come from Robolectric's ShadowBasicTagTechnology.
 */
@Implements(NfcB.class)
public class ShadowNfcB extends ShadowBasicTagTechnology {
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // Android throws IllegalStateException when connect was not called first; this stub throws
        // IOException instead.
        if (!isConnected()) {
            throw new IOException("tag not connected");
        }
        byte[] answer = IdCard.answer(data);
        if (answer == null) {
            throw new IOException("tag was lost");
        }
        return answer;
    }
}
