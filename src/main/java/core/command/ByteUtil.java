/*
 * Static byte-array helpers for finding a string's bytes, assembling integers from bytes in either
 * order, and reversing a string. An instance also records the device id from AppSettings as text.
 */
package core.command;

import szy.utility.AppSettings;

public class ByteUtil {
    protected String deviceId = "";

    public ByteUtil() {
	deviceId = String.valueOf(AppSettings.getInstance().getDeviceId());
    }

    /**
     * Returns the first offset where every byte of pString's default-charset encoding matches, or
     * -1 if none does; an empty pString matches at 0 whenever pByteData is non-empty.
     */
    public static int indexOf(String pString, byte[] pByteData) {
	byte pAB[];
	int i;
	int j;

	pAB = pString.getBytes();
	for (i = 0; i < pByteData.length; i++) {
	    int index = 0;
	    for (j = 0; j < pAB.length; j++) {
		if (i + j < pByteData.length && pByteData[i + j] == pAB[j])
		    index++;
	    }
	    if (index == pAB.length)
		return i;
	}

	return -1;
    }

    public static int readInt(byte pByteData[], int index) {
	if (pByteData.length < index + 4)
	    return -1;

	int result = 0;
	// The byte at index is least significant: the shifts are 0, 8, 16 and 24, so the bytes 01 00
	// 00 00 give 1.
	for (int i = index + 3; i >= index; i--) {
	    result = result
		    | ((pByteData[i] & 0xFF) << (((i - index) << 3) & 0xFF));
	}
	return result;
    }

    public static long readLong(byte pByteData[], int index, int digit, Boolean isLeft2Right) {
        if (pByteData == null)
            return -1;
        if (pByteData.length < (index + digit))
            return -1;

        long result = 0;
        for (int i = index + digit - 1; i >= index; i--) {
            long temp = (pByteData[i] < 0 ? pByteData[i] + 256 : pByteData[i]);
            // temp2 reads the mirrored byte, so with isLeft2Right false the first byte is most
            // significant. With index 0 and digit 2, the bytes 01 02 give 513 when true and 258
            // when false.
            long temp2 = (pByteData[digit - 1 + index * 2 - i] < 0 ? pByteData[digit - 1 + index * 2 - i] + 256 : pByteData[digit - 1 + index * 2 - i]);
            result += ((isLeft2Right ? temp : temp2) << (((i - index) << 3) & 0xFF));
        }
        return result;
    }

    public static String reverse(String inputString) {
    	String temp = "";
	for (int i = inputString.length() - 1; i >= 0; i--) {
	    temp += inputString.charAt(i);
	}
	return temp;
    }
}
