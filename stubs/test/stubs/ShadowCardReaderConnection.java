package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB ID card reader (vendor 0x051A, product 0x511B), a device. Robolectric's own
 * connection ignores the endpoint's direction; this one takes a 64-byte command frame on the OUT
 * endpoint, {n, n command bytes, zeros}, and answers on the IN endpoint with one 64-byte frame,
 * {n, the card's n answer bytes, zeros} (see IdCard). A read with no answer pending times out (-1),
 * as the reader does when no card lies on it.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCardReaderConnection extends ShadowUsbDeviceConnection {
    private byte[] pending;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] apdu = new byte[buffer[0] & 0xFF];
            System.arraycopy(buffer, 1, apdu, 0, apdu.length);
            byte[] answer = IdCard.answer(apdu);
            if (answer != null) {
                pending = new byte[64];
                pending[0] = (byte) answer.length;
                System.arraycopy(answer, 0, pending, 1, answer.length);
            }
            return length;
        }
        if (pending == null) {
            return -1;
        }
        System.arraycopy(pending, 0, buffer, 0, Math.min(length, 64));
        pending = null;
        return Math.min(length, 64);
    }
}
