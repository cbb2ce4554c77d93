package stubs;

/**
 * Stand-in for the ID card itself (a device): the card that lies on the USB reader or in the NFC
 * field. A test or run presents its bytes: the 256-byte UTF-16LE text record, then the 1024-byte
 * photo. The card answers the one command of the readTwoCard-lib stand-in, READ BINARY
 * {0x80, 0xB0, offset high, offset low, length}, with those bytes and the status 0x90 0x00; any
 * other command, or one past the end, with 0x6A 0x82.
 */
public final class IdCard {
    private static byte[] file;

    private IdCard() {
    }

    /** Puts a card with these bytes on the reader; null takes it away. */
    public static void present(byte[] bytes) {
        file = bytes;
    }

    /** The card's answer to a command, or null while no card is present. */
    static byte[] answer(byte[] apdu) {
        if (file == null) {
            return null;
        }
        if (apdu.length != 5 || apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0xB0) {
            return new byte[]{0x6A, (byte) 0x82};
        }
        int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        int length = apdu[4] & 0xFF;
        if (offset + length > file.length) {
            return new byte[]{0x6A, (byte) 0x82};
        }
        byte[] answer = new byte[length + 2];
        System.arraycopy(file, offset, answer, 0, length);
        answer[length] = (byte) 0x90;
        return answer;
    }
}
