// Stand-in for au one Market's ALML licence and billing client; not the real service.
// It answers at once on the caller's thread. The licence server always refuses (-4, no licence);
// billing answers unpaid: issueReceipt -20 (cancelled), confirmReceipt and invalidateItem -24 (no item), no receipt.
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String authLicenseJWS, String createTime, Map<String, Object> resultInfo);
    }

    public interface IItemReceiptCallback {
        void onConfirmReceiptResult(int resultCode, String signedReceipts, String signedReceiptsRS, Map<String, Object> resultInfo);

        void onIssueReceiptResult(int resultCode, String signedReceipts, String signedReceiptsRS, Map<String, Object> resultInfo);

        void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        return 0;
    }

    public void unbind() {
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, Long cacheSeconds, String seed) {
        callback.onAuthorizeLicenseResult(-4, null, null, new HashMap<String, Object>());
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String commodityId, String summary) {
        callback.onIssueReceiptResult(-20, null, null, new HashMap<String, Object>());
    }

    public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String option, String commodityId, int mode) {
        callback.onConfirmReceiptResult(-24, null, null, new HashMap<String, Object>());
    }

    public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String option1, String option2) {
        callback.onInvalidateItemResult(-24, new HashMap<String, Object>());
    }
}
