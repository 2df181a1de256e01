// Stand-in for au one Market's ALML Base64 helper: hands on to android.util.Base64 with the same flags.
package com.kddi.market.alml.util;

public class Base64 {
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
