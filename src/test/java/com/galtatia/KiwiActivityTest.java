/*
 * Drives the one shared KiwiActivity under Robolectric against market clients that answer at once
 * on the caller's thread, and checks what reaches the game and which dialogs the player sees.
 * setUp resets what the shared instance keeps between tests: the current activity, the market
 * client (set by reflection) and the object that receives messages. It also makes a fresh RSA key
 * pair, whose public half is the key passed to each Start_ call. Messages to the game are read
 * back from the log the UnityPlayer stub writes, and dialogs from Robolectric's latest-dialog
 * record, each after idling the main looper so posted work has run. PaidClient lets a test choose
 * the result code, data and signature, and encrypt and md5Hex build signatures that the public key
 * can check.
 */
package com.galtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.galtatia.KiwiActivity.eErrorTitle;
import com.kddi.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class KiwiActivityTest {
    /**
     * The tests expect this line appended to the licence flow's error message, while
     * DispErrorDialog called with false shows the message without it.
     */
    private static final String EXIT = "\nアプリケーションを終了します。";

    /**
     * GetInstance gives the same object every time, so state set by one test stays for the next
     * unless setUp resets it.
     */
    private final KiwiActivity kiwi = KiwiActivity.GetInstance();
    /**
     * Kept as a field so a test can pause the activity and close an open dialog the way leaving
     * the app would.
     */
    private ActivityController<Activity> game;
    private KeyPair publisher;
    private String key;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it; the plug-in reaches it through UnityPlayer.currentActivity.
        game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        // Puts back the stub client, whose answers are fixed (licence -4, issue -20, confirm and
        // invalidate -24), because tests before this one may have left a PaidClient in place.
        useClient(new ALMLClient());
        // Resets the target object, since one test switches it to "Shop".
        kiwi.InitSendMessage("GameObj");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With a 1024-bit key and PKCS#1 padding, encrypt can take at most 117 bytes, well above
        // the 32-character MD5 hex and the 14-character licence text used here.
        generator.initialize(1024);
        publisher = generator.generateKeyPair();
        // getEncoded on a public key gives the X.509 SubjectPublicKeyInfo bytes, sent here as
        // standard Base64.
        key = Base64.getEncoder().encodeToString(publisher.getPublic().getEncoded());
    }

    // --- one test a job ---

    @Test
    public void bindsAndUnbindsTheMarketClient() {
        assertSame(kiwi, KiwiActivity.GetInstance());
        // The stub's bind always returns 0, and Bind is expected to report that as true.
        assertTrue(kiwi.Bind());
        kiwi.Unbind();
    }

    @Test
    public void resultsGoToTheObjectNamedByInitSendMessage() {
        kiwi.InitSendMessage("Shop");
        // The stub answers invalidateItem with -24, so the only message is a result code, and it
        // goes to "Shop" rather than "GameObj".
        kiwi.Start_InvalidateItem("item");
        assertEquals(List.of("Shop.SetResultCode(-24)"), sent());
    }

    @Test
    public void errorDialogShowsTitleAndMessageAndAnswersOk() {
        // The title comes from the category (AUTH) and the message from the code (-4); the call
        // returns true once the dialog is queued.
        assertTrue(kiwi.DispErrorDialog(eErrorTitle.AUTH, -4, false));
        AlertDialog dialog = shown();
        assertEquals("認証エラー|ユーザ認証エラー：認証できませんでした。", text(dialog));
        assertTrue(kiwi.CheckDialogOpen());
        // OK records 1 as the result and closes the dialog, so CheckDialogOpen turns false.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(kiwi.CheckDialogOpen());
        assertEquals(1, kiwi.GetDialogResult());
    }

    @Test
    public void alertAndYesNoDialogsGiveThePlayersAnswer() {
        kiwi.DispDialog("お知らせ", "本文");
        AlertDialog alert = shown();
        assertEquals("お知らせ|本文", text(alert));
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A plain alert has a single OK button; its negative button exists but is hidden.
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, kiwi.GetDialogResult());

        kiwi.DispDialog_Jump();
        AlertDialog jump = shown();
        assertEquals("いいえ", jump.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(kiwi.CheckDialogOpen());
        // "No" on the jump dialog records 2, the same value a cancelled alert gives.
        press(jump, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(kiwi.CheckDialogOpen());
        assertEquals(2, kiwi.GetDialogResult());
    }

    @Test
    public void licenceIsRefusedByTheLicenceServer() {
        // With the stub refusing (-4), the job still starts (true). The refusal arrives as false
        // before the result code, and the error dialog carries the exit line.
        assertTrue(kiwi.Start_AuthorizeLicense(key, "60", "seed"));
        assertEquals(List.of("GameObj.SetAuthorizeLicense(false)", "GameObj.SetResultCode(-4)"), sent());
        assertEquals("認証エラー|ユーザ認証エラー：認証できませんでした。" + EXIT, text(shown()));
    }

    @Test
    public void purchaseIsUnpaidWithNoDialog() {
        // A cancelled purchase (-20) sends false and -20 but shows no dialog; shown() gives null
        // because Robolectric clears its latest-dialog record between tests.
        assertTrue(kiwi.Start_IssueReceipt(key, "item", "sku", "summary"));
        assertEquals(List.of("GameObj.SetIssueReceipt(false)", "GameObj.SetResultCode(-20)"), sent());
        assertNull(shown());
    }

    @Test
    public void receiptCheckIsUnpaid() {
        assertTrue(kiwi.Start_ConfirmReceipt(key, "item"));
        assertEquals(List.of("GameObj.SetConfirmReceipt(false)", "GameObj.SetResultCode(-24)"), sent());
    }

    @Test
    public void consumingAnItemSendsTheResultCode() {
        // Unlike the other jobs, consuming an item sends only the result code and no result of its
        // own.
        assertTrue(kiwi.Start_InvalidateItem("item"));
        assertEquals(List.of("GameObj.SetResultCode(-24)"), sent());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void errorTableGivesTitlePerCategoryAndMessagePerCode() {
        // Every BIND code shares one title; each code picks its own message, and -99 gets the
        // general error message.
        assertEquals("初期化エラー|アプリ未インストール：au one Marketアプリケーションがインストールされていないため、接続できません。",
                errorDialog(eErrorTitle.BIND, -1));
        assertEquals("初期化エラー|パーミッション未定義。", errorDialog(eErrorTitle.BIND, -2));
        assertEquals("初期化エラー|エラーが発生しました。", errorDialog(eErrorTitle.BIND, -99));
        assertEquals("購入エラー|エラー。", errorDialog(eErrorTitle.ISSUE, -50));
    }

    @Test
    public void backOrLeavingTheAppCancelsAnAlertWithTwoAndAnErrorDialogWithOne() {
        kiwi.DispDialog("t", "m");
        // Back cancels the dialog; the dismissal runs on the main looper, so it is idled before
        // the result is read.
        shown().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kiwi.CheckDialogOpen());
        assertEquals(2, kiwi.GetDialogResult());

        kiwi.DispErrorDialog(eErrorTitle.AUTH, -4, false);
        shown().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kiwi.CheckDialogOpen());
        // Cancelling an error dialog gives 1, the same as OK, while a cancelled alert above gave
        // 2.
        assertEquals(1, kiwi.GetDialogResult());

        kiwi.DispDialog_Jump();
        shown();
        // Pausing the activity closes the open yes/no dialog and records 2, as "No" would.
        game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kiwi.CheckDialogOpen());
        assertEquals(2, kiwi.GetDialogResult());
    }

    @Test
    public void keyThatDoesNotParseStartsNothing() {
        // A key that does not parse as an RSA public key makes each Start_ call return false
        // before any client call, so nothing is sent to the game.
        assertFalse(kiwi.Start_AuthorizeLicense("", "60", "seed"));
        // This is the two-argument form of Start_IssueReceipt, unlike the four-argument call in
        // purchaseIsUnpaidWithNoDialog.
        assertFalse(kiwi.Start_IssueReceipt("", "item"));
        assertFalse(kiwi.Start_ConfirmReceipt("", "item"));
        assertEquals(List.of(), sent());
    }

    @Test
    public void signedReceiptReachesTheGameAndAChangedOneDoesNot() throws Exception {
        String receipt = "{\"itemId\":\"item\"}";
        // The signature is the MD5 hex of the receipt, encrypted with the private key. Decrypting
        // it with the public key from setUp and comparing it with the receipt's own MD5 lets the
        // receipt through.
        useClient(new PaidClient(0, receipt, encrypt(publisher.getPrivate(), md5Hex(receipt))));
        kiwi.Start_IssueReceipt(key, "item");
        kiwi.Start_ConfirmReceipt(key, "item");
        // Adding a trailing space changes the receipt's MD5, so the old signature no longer
        // matches. The game gets false, yet the result code is still 0.
        useClient(new PaidClient(0, receipt + " ", encrypt(publisher.getPrivate(), md5Hex(receipt))));
        kiwi.Start_IssueReceipt(key, "item");
        assertEquals(Arrays.asList("GameObj.SetIssueReceipt(" + receipt + ")", "GameObj.SetResultCode(0)",
                "GameObj.SetConfirmReceipt(" + receipt + ")", "GameObj.SetResultCode(0)",
                "GameObj.SetIssueReceipt(false)", "GameObj.SetResultCode(0)"), sent());
    }

    @Test
    public void itemBoughtBeforeGivesAlreadyAndThePurchaseErrorDialog() throws Exception {
        // -21 (bought before) gives "already" as the result, plus the purchase error dialog.
        useClient(new PaidClient(-21, null, null));
        kiwi.Start_IssueReceipt(key, "item");
        assertEquals(List.of("GameObj.SetIssueReceipt(already)", "GameObj.SetResultCode(-21)"), sent());
        assertEquals("購入エラー|購入済み：既に購入済みです。", text(shown()));
    }

    @Test
    public void licenceCommunicationErrorAsksForRetry() throws Exception {
        // -1 (communication error) gives "retry" rather than false, and the dialog says a retry
        // will follow.
        useClient(new PaidClient(-1, null, null));
        kiwi.Start_AuthorizeLicense(key, "60", "seed");
        assertEquals(List.of("GameObj.SetAuthorizeLicense(retry)", "GameObj.SetResultCode(-1)"), sent());
        assertEquals("認証エラー|通信エラー。リトライします。", text(shown()));
    }

    @Test
    public void licenceSignedByAnotherKeyIsRefused() throws Exception {
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The signed text is the create time followed by the seed. Because it was signed with
        // another key, the public key from setUp cannot recover it, so the licence fails even with
        // code 0.
        useClient(new PaidClient(0, "1700000000", encrypt(other.getPrivate(), "1700000000seed")));
        kiwi.Start_AuthorizeLicense(key, "60", "seed");
        assertEquals(List.of("GameObj.SetAuthorizeLicense(false)", "GameObj.SetResultCode(0)"), sent());
        assertEquals("認証エラー|認証エラー：アプリケーションを終了します。", text(shown()));
    }

    // A market that answers with the given code and data; lies among the tests alone.
    private static class PaidClient extends ALMLClient {
        private final int code;
        private final String data;
        private final String signature;

        PaidClient(int code, String data, String signature) {
            this.code = code;
            this.data = data;
            this.signature = signature;
        }

        @Override
        public void authorizeLicense(String packageName, IALMLClientCallback callback, Long cacheSeconds, String seed) {
            // The signature is passed second and the data third, matching the callback's
            // authLicenseJWS and createTime; for receipts the order is data, then signature.
            callback.onAuthorizeLicenseResult(code, signature, data, Map.of());
        }

        @Override
        public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String commodityId, String summary) {
            callback.onIssueReceiptResult(code, data, signature, Map.of());
        }

        @Override
        public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String option, String commodityId, int mode) {
            callback.onConfirmReceiptResult(code, data, signature, Map.of());
        }
    }

    private void useClient(ALMLClient client) throws Exception {
        // The field is private, so it is set by reflection; renaming it makes getDeclaredField
        // throw NoSuchFieldException and fails every test in setUp.
        Field field = KiwiActivity.class.getDeclaredField("m_AlmlClient");
        field.setAccessible(true);
        field.set(kiwi, client);
    }

    private static String encrypt(Key privateKey, String text) throws Exception {
        // Encrypting with the private key under PKCS#1 v1.5 gives a value only the matching public
        // key can decrypt, which is what the plug-in is expected to check.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        // getBytes uses the platform default charset; the texts signed here are ASCII, so the
        // charset makes no difference.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
    }

    private static String md5Hex(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads to 32 digits, so a digest starting
        // with byte 0x0a still gives "0a…" rather than dropping the zero.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each UnitySendMessage logs one "object.method(message)" line under the stub's tag.
        // Robolectric clears this log between tests, so only the current test's messages are
        // returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static AlertDialog shown() {
        // Dialogs are shown through posted work, so the main looper runs first; the result is null
        // when no dialog has been shown in this test.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    private static void press(AlertDialog dialog, int button) {
        // The click's handler is posted, so idling afterwards lets the result be recorded before
        // the test reads it.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String errorDialog(eErrorTitle title, int code) {
        kiwi.DispErrorDialog(title, code, false);
        return text(shown());
    }
}
