/* Stand-in for the framework's password decryption: the example server home stores plain
   passwords, so it answers the text it is given. */
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

    public static String decrypt(String text, int type) {
        return text;
    }
}
