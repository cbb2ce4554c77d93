package stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB ID card reader (vendor 0x051A, product 0x511B), a device. Robolectric's own
 * connection ignores the endpoint's direction; this one takes a 64-byte command frame on the OUT
 * endpoint, {n, n command bytes, zeros}, and answers on the IN endpoint with one 64-byte frame,
 * {n, the card's n answer bytes, zeros} (see IdCard). A read with no answer pending times out (-1),
 * as the reader does when no card lies on it. attach plugs the reader into Robolectric's UsbManager:
 * interface 0 with the IN endpoint 0 and the OUT endpoint 1, permission granted.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCardReaderConnection extends ShadowUsbDeviceConnection {
    private byte[] pending;

    public static void attach(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x051A, 0x511B, 0, 0, 0, "reader", "ID card reader",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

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
        // The timeout argument is never used: with no answer pending this gives -1 at once, where
        // Android's bulkTransfer on a real device waits up to timeout milliseconds before it
        // fails.
        if (pending == null) {
            return -1;
        }
        System.arraycopy(pending, 0, buffer, 0, Math.min(length, 64));
        pending = null;
        return Math.min(length, 64);
    }
}
