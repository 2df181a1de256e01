/*
 * Connects a Unity game to the ALMLClient billing library. Unity calls the public methods on the
 * single object from GetInstance, and the Start_ methods send license and receipt requests. The
 * callback objects answer later through UnitySendMessage to the object named by InitSendMessage.
 * Replies are checked by RSA-decrypting a Base64 payload with the key last parsed by
 * CreatePublicKey, so every Start_ call that takes a key replaces the key the next reply is
 * checked with. Dialogs report back only through two static fields, which the caller polls with
 * CheckDialogOpen and GetDialogResult.
 */
package com.galtatia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KiwiActivity {

    public static final int DIALOG_ALERT_ID = 0;
    public static final int DIALOG_ERROR_ID = 1;

    private static KiwiActivity s_Inst = null;
    /**
     * Target of every UnitySendMessage; stays "GlobalObj" until InitSendMessage replaces it.
     */
    private String m_SendMessageObjectName = "GlobalObj";
    /**
     * Written by CreatePublicKey and read by DecodeInfo inside the callbacks; one key is shared by
     * all requests, so a later Start_ call with a different key changes how an earlier pending
     * reply is checked.
     */
    private PublicKey m_PublicKey;

    private ALMLClient m_AlmlClient;
    /**
     * Set by Start_AuthorizeLicense; the license reply passes only if it decrypts to createTime
     * followed by this seed.
     */
    private String m_AuthorizeSeed = "";

    /**
     * True from show until a button or cancel clears it; static, so every fragment writes the same
     * pair.
     */
    private static boolean s_DialogOpenFlag = false;
    /**
     * 1 means positive button or cancel of an error dialog, 2 means negative button or cancel of
     * an alert. It is not reset when a new dialog opens, so it is meaningful only after
     * CheckDialogOpen returns false.
     */
    private static int s_DialogResult = 0;
    /**
     * The caller fills the public fields before show, and onCreateDialog builds the AlertDialog
     * from them.
     */
    public final class MyDialogFragment extends DialogFragment {
        public String m_DialogTitle;
        public String m_DialogMessage;
        public String m_DialogBtnOK;
        public String m_DialogBtnCancel;
        public boolean m_DialogCancelable;
        public int m_DialogID;

        public void onPause() {
            super.onPause();
            // A pause without removal, such as the activity leaving the foreground, counts as a
            // cancel so the polled flag is cleared and a result recorded; otherwise a caller
            // polling CheckDialogOpen would wait on a dialog that is gone.
            if (!isRemoving()) onCancel(getDialog());
            dismiss();
        }
        
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
            dialogBuilder.setTitle(m_DialogTitle);
            dialogBuilder.setMessage(m_DialogMessage);
            // Error dialogs ignore m_DialogBtnOK and m_DialogCancelable: they get a fixed "OK"
            // button and no back-key cancel.
            if (m_DialogID == DIALOG_ERROR_ID) {
				dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        s_DialogOpenFlag = false;
                        s_DialogResult = 1;
                    }
                });
			} else {
                dialogBuilder.setCancelable(m_DialogCancelable);
                dialogBuilder.setPositiveButton(m_DialogBtnOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        s_DialogOpenFlag = false;
                        s_DialogResult = 1;
                    }
                });
				// The negative button appears only for cancelable alerts, and DispDialog makes an
				// alert cancelable exactly when btn_cancel is non-null.
				if(m_DialogCancelable) {
					dialogBuilder.setNegativeButton(m_DialogBtnCancel, new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                            s_DialogOpenFlag = false;
                            s_DialogResult = 2;
                    	}
					});
				}
			}

            Dialog dialog = dialogBuilder.create();
            // Outside taps never cancel, so for a cancelable alert only the back key reaches
            // onCancel.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * An error dialog has one choice, so its cancel counts as OK (1); an alert's cancel counts
         * as the negative answer (2).
         */
        public void onCancel(DialogInterface dialog) {
            if (m_DialogID == DIALOG_ERROR_ID) {
                s_DialogOpenFlag = false;
                s_DialogResult = 1;
            } else {
                s_DialogOpenFlag = false;
                s_DialogResult = 2;
            }
        }
    }

    /**
     * Creates the object and its ALMLClient on first use and returns the same pair on later calls.
     */
    public static KiwiActivity GetInstance(){
        if(s_Inst != null){
            return s_Inst;
        }
        // 本体インスタンス作成
        s_Inst = new KiwiActivity();
        s_Inst.m_AlmlClient = new ALMLClient();

        return s_Inst;
    }

    public boolean Bind() {
	 	//bindの呼び出し
        int res = m_AlmlClient.bind(UnityPlayer.currentActivity);

        // Only 0 counts as success; the caller can pass any other code to DispErrorDialog with
        // BIND.
        return (res == 0);
    }

    public void Unbind() {
        m_AlmlClient.unbind();
    }
    
    public void InitSendMessage(String obj_name){
        m_SendMessageObjectName = obj_name;
    }

    /**
     * Shows a non-cancelable error dialog titled by title_id, with text looked up from
     * result_code. It always returns true. exit_flag only appends the exit notice and does not
     * close the application.
     */
    public boolean DispErrorDialog(eErrorTitle title_id, int result_code, boolean exit_flag){
        MyDialogFragment dialog = new MyDialogFragment();

		switch(title_id) {
			case BIND:
				dialog.m_DialogTitle = "初期化エラー";
				break;
			case AUTH:
				dialog.m_DialogTitle = "認証エラー";
				break;
			case ISSUE:
				dialog.m_DialogTitle = "購入エラー";
				break;
			default:
				dialog.m_DialogTitle = "エラー";
				break;
		}

        {
            //エラーコードと表示メッセージの対応表（同じ順番で並べる）
            //999, 998 はバインドエラーで1000を付加したコード
            int result_code_buf[] = {
                -99,   //エラー
                999,   //アプリ未インストール
				998,   //パーミッション未定義

                -1,            //通信エラー
                -2,            //サーバエラー
                -3,            //サーバメンテナンス中
                -4,            //ユーザ認証エラー
                -5,            //バージョンアップ中
                -6,            //バージョンアップ未実施
                -7,            //不正アクセス
                -8,            //入力値エラー
                -9,            //CAPTCHA認証エラー
                -98,           //au one Market接続エラー
                -20,           //購入キャンセル
                -21,           //購入済み
                -24,           //アイテム未登録
                -90,           //課金手段無しエラー
                -91,           //利用限度額超過エラー
            };

            // The arrays are parallel: entry i of result_code_buf selects entry i of message_buf.
            // A new code must go at the same index in both, and because the loop runs to
            // message_buf.length, result_code_buf must be at least as long.
            String message_buf[] = {
                "エラーが発生しました。",
                "アプリ未インストール：au one Marketアプリケーションがインストールされていないため、接続できません。",
				"パーミッション未定義。",
                "通信エラー:通信に異常があり、利用できません。",
                "サーバエラー：au one Marketサーバでエラーが発生している為、利用できません。",
                "サーバメンテナンス中：au one Marketサーバーがメンテナンス中の為、利用できません。",
                "ユーザ認証エラー：認証できませんでした。",
                "バージョンアップ中：au one Marketアプリケーションのバージョンアップを実施中の為、利用できません。",
                "バージョンアップ未実施：au one Marketアプリケーションのバージョンアップが未実施の為、利用できません。",
				"不正アクセス。",
                "入力値エラー。",
                "CAPTHCA認証エラー：CAPTCHA認証エラーの為、利用できません。",
                "au one Market接続エラー：au one Marketアプリケーションとの接続が切れた為、利用できません。",
                "購入キャンセル：購入がキャンセルされました。",
                "購入済み：既に購入済みです。",
                "アイテム未登録。",
                "課金手段無しエラー：課金手段がない為、課金処理が行えません。",
                "利用限度額超過エラー：利用限度額が超過している為、課金処理が行えません。",
            };

            //バインドエラーの場合のみエラーコードに1000を付加する。
            if(title_id == eErrorTitle.BIND && result_code != -99 ) {
                // Shifts bind codes away from request codes. A bind result of -1 becomes 999 and
                // -2 becomes 998, which selects the two bind messages; unshifted, a bind -1 would
                // show the communication error. -99 is left alone so it still maps to the generic
                // message.
                result_code += 1000;
            }

            // Fallback when nothing matches, e.g. a bind -3 that becomes 997 or an issue code of
            // -50.
            dialog.m_DialogMessage = "エラー。";

            for(int i = 0; i < message_buf.length; i++){
                if(result_code == result_code_buf[i]){
                    dialog.m_DialogMessage = message_buf[i];
                    break;
                }
            }

            if(exit_flag) {
                dialog.m_DialogMessage = dialog.m_DialogMessage + "\n" + "アプリケーションを終了します。";
            }
        }

        dialog.m_DialogCancelable = false;
        dialog.m_DialogID = DIALOG_ERROR_ID;
        // Set before show, so a poll right after this call already sees the dialog as open.
        s_DialogOpenFlag = true;
        dialog.show(UnityPlayer.currentActivity.getFragmentManager(), null);

        return true;
    }

    public boolean DispDialog(String title_str, String message_str) {
        // A null cancel label gives a single OK button and a non-cancelable alert.
        return DispDialog(title_str, message_str, "OK", null);
    }

    public boolean DispDialog(String title_str, String message_str, String btn_ok, String btn_cancel){
        MyDialogFragment dialog = new MyDialogFragment();
        dialog.m_DialogTitle = title_str;
        dialog.m_DialogMessage = message_str;
        dialog.m_DialogBtnOK = btn_ok;
        dialog.m_DialogBtnCancel = btn_cancel;
		dialog.m_DialogCancelable= (btn_cancel == null) ? false : true;
        dialog.m_DialogID = DIALOG_ALERT_ID;
        s_DialogOpenFlag = true;
        dialog.show(UnityPlayer.currentActivity.getFragmentManager(), null);

        return true;
    }

    public boolean DispDialog_Jump() {
        // Yes/no confirmation before leaving for an external link: yes gives result 1, and no or
        // back gives 2.
        return DispDialog("", "外部リンクへ移動します。よろしいですか？", "はい", "いいえ");
    }

    public boolean CheckDialogOpen(){
        return s_DialogOpenFlag;
    }

    public int GetDialogResult(){
        return s_DialogResult;
    }

    //-----------------------------------------------------------------
    // 認証ライセンス取得開始
    // @param	:	key          :  RSA公開鍵
	// @param	:	cache_sec    :  キャッシュ可能時間(s)
    // @param   :   seed         :  ユニークキーの一部
    // @return	:	true or false
    //-----------------------------------------------------------------
    public boolean Start_AuthorizeLicense(String key, String cache_sec, String seed) {
        boolean result = false;

        // If the key cannot be parsed, this returns false without contacting the client. Otherwise
        // the reply arrives later in m_AlmlCallback, and true only means the request was sent.
        if( (m_AlmlClient != null) && (CreatePublicKey(key)) ) {
            // Long.valueOf throws NumberFormatException for a null or non-numeric cache_sec, after
            // the key has already been replaced.
            Long sec = Long.valueOf(cache_sec);
            // Stored before the request so the callback can compare against it.
            m_AuthorizeSeed = seed;
            m_AlmlClient.authorizeLicense(UnityPlayer.currentActivity.getPackageName(), m_AlmlCallback, sec, seed);
            result = true;
        }

        return result;
    }

    //-----------------------------------------------------------------
    // 利用権開始
    // @param	:	key          :  RSA公開鍵
	// @param	:	item_id      :  アイテムid
    // @return	:	true or false
    //-----------------------------------------------------------------
	public boolean Start_IssueReceipt(String key, String item_id) {
        return Start_IssueReceipt(key, item_id, null, null);
    }

    //-----------------------------------------------------------------
    // 利用権開始
    // @param	:	key             :  RSA公開鍵
	// @param	:	item_id         :  アイテムid
	// @param	:	commodity_id    :  SKU
    // @return	:	true or false
    //-----------------------------------------------------------------
	public boolean Start_IssueReceipt(String key, String item_id, String commodity_id) {
        return Start_IssueReceipt(key, item_id, commodity_id, null);
    }

    //-----------------------------------------------------------------
    // 利用権開始
    // @param	:	key             :  RSA公開鍵
	// @param	:	item_id         :  アイテムid
	// @param	:	commodity_id    :  SKU
	// @param	:	summary         :  サマリー
    // @return	:	true or false
    //-----------------------------------------------------------------
	public boolean Start_IssueReceipt(String key, String item_id, String commodity_id, String summary) {
        boolean result = false;

        // The key must parse before the request is sent. The outcome comes later through
        // onIssueReceiptResult.
        if( (m_AlmlClient != null) && (CreatePublicKey(key)) ) {
            m_AlmlClient.issueReceipt(UnityPlayer.currentActivity.getPackageName(), m_ItemReceiptCallback, item_id, commodity_id, summary);
            result = true;
        }

        return result;
    }

    //-----------------------------------------------------------------
    // 利用権確認
    // @param	:	key             :  RSA公開鍵
	// @param	:	item_id         :  アイテムid
    // @return	:	true or false
    //-----------------------------------------------------------------
	public boolean Start_ConfirmReceipt(String key, String item_id) {
        return Start_ConfirmReceipt(key, item_id, null);
    }

    //-----------------------------------------------------------------
    // 利用権確認
    // @param	:	key             :  RSA公開鍵
	// @param	:	item_id         :  アイテムid
	// @param	:	commodity_id    :  SKU
    // @return	:	true or false
    //-----------------------------------------------------------------
	public boolean Start_ConfirmReceipt(String key, String item_id, String commodity_id) {
        // Starts true and is cleared on either failure. The outcome is the same as in the other
        // Start_ methods.
        boolean result = true;

        if( m_AlmlClient == null ) {
            result = false;
        }
        else{
            if( CreatePublicKey(key) ) {
                // m_ItemReceiptCallback is shared by confirm, issue and invalidate; the null and 1
                // arguments are passed through unchanged.
                m_AlmlClient.confirmReceipt(UnityPlayer.currentActivity.getPackageName(), m_ItemReceiptCallback, item_id, null, commodity_id, 1);
            }
            else {
                result = false;
            }
        }

        return result;
    }

    //-----------------------------------------------------------------
    // コンシューム
    // @param	:	item_id         :  アイテムid
    // @return	:	true or false
	//-----------------------------------------------------------------
	public boolean Start_InvalidateItem(String item_id) {
        boolean result = false;

        if(m_AlmlClient == null) {
            result = false;
        }
        else{
            // Needs no key, because the invalidate reply is not decrypted; only its result code is
            // forwarded.
            m_AlmlClient.invalidateItem(UnityPlayer.currentActivity.getPackageName(), m_ItemReceiptCallback, item_id, null, null);
            result = true;
        }

        return result;
    }

    /**
     * Every callback except onUpdateReceiptResult ends here, so Unity first gets the specific
     * result message and then "SetResultCode" with the raw integer as text.
     */
    private void SendResultCode(int result_code) {
         String result_code_string = String.valueOf(result_code);

        Log.d("KiwiActivity", "result code :" + result_code_string);
        
        UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetResultCode", result_code_string);
    }

    /**
     * Parses a Base64 X.509 RSA public key. On failure it returns false and m_PublicKey keeps
     * whatever key it held before.
     */
    private boolean CreatePublicKey(String public_key){
        boolean result = false;

        byte[] pubKeyBin = Base64.decode(public_key, 2);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKeyBin);
            m_PublicKey = keyFactory.generatePublic(publicKeySpec);
            result = true;
        } catch (NoSuchAlgorithmException e) {
            return result;
        } catch (InvalidKeySpecException e) {
            return result;
        }

        return result;
    }

    /**
     * Decrypting with the public key recovers data produced with the matching private key. Any
     * decode, key or padding failure returns null, which every caller treats as a failed check.
     */
    private String DecodeInfo(String base){
        String result = null;

        byte[] binInfo = Base64.decode(base, 2);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            return result;
        } catch (NoSuchPaddingException e) {
            return result;
        }
        
        try {
            cipher.init(Cipher.DECRYPT_MODE, m_PublicKey);
        } catch (InvalidKeyException e) {
            return result;
        }
        
        byte[] decodeInfo;
        try {
            decodeInfo = cipher.doFinal(binInfo);
        } catch (IllegalBlockSizeException e) {
            return result;
        } catch (BadPaddingException e) {
            return result;
        }
        
        // Built with the platform default charset.
        result = new String(decodeInfo);

        return result;
    }

    /**
     * Recomputes the receipt's MD5 as lower-case hex and compares it exactly with the decrypted
     * value; null in either argument gives false.
     */
    private boolean CheckHash(String tgtHash, String receipt){
        boolean result = false;

        if( (tgtHash == null) || (receipt == null) ) {
            return result;
        }
        
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            return result;
        }
        
        digest.update(receipt.getBytes());
        byte[] hashedReceiptB = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hashedReceiptB.length; i++) {
            // Pads single-digit bytes, so 0x0A becomes "0a" rather than "a" and the 16-byte digest
            // always yields 32 characters.
            if ((hashedReceiptB[i] & 0xFF) < 0x10)
                hexString.append("0"
                        + Integer.toHexString(0xFF & hashedReceiptB[i]));
            else
                hexString.append(Integer.toHexString(0xFF & hashedReceiptB[i]));
        }

        String hashedReceipt = hexString.toString();

        // Case-sensitive, so an upper-case hex value never matches.
        if(hashedReceipt.equals(tgtHash)) {
            result = true;
        }
        
        return result;
    }

    /**
     * Handles replies to Start_AuthorizeLicense and reports "true", "false" or "retry" through
     * "SetAuthorizeLicense".
     */
    private ALMLClient.IALMLClientCallback m_AlmlCallback = new ALMLClient.IALMLClientCallback() {
        //-----------------------------------------------------------------
        public void onAuthorizeLicenseResult(int resultcode, String authLicenseJWS, String createTime, Map<String, Object> resultInfo) {
            String res_mes = "false";

            // Success needs code 0, a license, and a decrypted value equal to createTime plus the
            // stored seed. For example, createTime "100" and seed "x" must decrypt to "100x".
            if(resultcode == 0 && authLicenseJWS != null) {
                String res_hash = DecodeInfo(authLicenseJWS);

                if( (res_hash != null) && (res_hash.equals(createTime + m_AuthorizeSeed)) ) {
                    res_mes = "true";
                }

                // With code 0 but a failed check, an auth error dialog announces exit and the
                // reply stays "false".
                if(res_mes != "true") {
					DispDialog("認証エラー", "認証エラー：アプリケーションを終了します。");
                }
            } 
            else if (resultcode == -1 ){ //通信エラー
                // Only a communication error (-1) reports "retry", with a plain dialog instead of
                // the error table.
                res_mes = "retry";
                DispDialog("認証エラー", "通信エラー。リトライします。");
            } 
            else{
                res_mes = "false";
                // Any other code shows the auth error table message with the exit notice.
                DispErrorDialog(eErrorTitle.AUTH, resultcode, true);
            }

            //ライセンスの取得結果をunityに返す
            UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetAuthorizeLicense", res_mes);

            SendResultCode(resultcode);
        }
    };

    private ALMLClient.IItemReceiptCallback m_ItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {
        //-----------------------------------------------------------------
        public void onConfirmReceiptResult(int resultcode, String signedReceipts, String signedReceiptsRS, Map<String, Object> resultInfo) {
            // Sends the signed receipt string only when code is 0 and the hash check passes,
            // otherwise "false"; a failed confirm shows no dialog.
            String res_mes = "false";

            if(resultcode == 0) {
                // 署名を検証する。
                String decode_hash = DecodeInfo(signedReceiptsRS);

                // The decrypted RS value must equal the MD5 hex of signedReceipts, which ties the
                // receipt to the key holder.
                if(CheckHash(decode_hash, signedReceipts)) {
                    res_mes = signedReceipts;
                }
            }
            
            UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetConfirmReceipt", res_mes);
            
            SendResultCode(resultcode);
        }
        
        //-----------------------------------------------------------------
        public void onIssueReceiptResult(int resultcode, String signedReceipts, String signedReceiptsRS, Map<String, Object> resultInfo) {
            // Sends the verified receipt on success, "already" for -21, and "false" for everything
            // else.
            String res_mes = "false";

            if(resultcode==0) { //購入完了(処理成功)
                // 署名を検証する。
                String decode_hash = DecodeInfo(signedReceiptsRS);

                if(CheckHash(decode_hash, signedReceipts)) {
                    res_mes = signedReceipts;
                }
            }
            else if (resultcode == -20 ){ //購入キャンセル
                // A user cancel is reported quietly, with no dialog.
                res_mes = "false";
            }
            else {
				// Already purchased reports "already" but still falls through to the error dialog
				// below.
				if(resultcode == -21) {//購入済み
					  res_mes = "already";
				}
                //購入処理エラーダイアログ表示
                DispErrorDialog(eErrorTitle.ISSUE, resultcode, false);
            }

            UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetIssueReceipt", res_mes);

            SendResultCode(resultcode);
        }

        //-----------------------------------------------------------------
        public void onUpdateReceiptResult(int resultcode, String signedReceipts, String signedReceiptsRS, Map<String, Object> resultInfo) {
            // Unused
        }

        //-----------------------------------------------------------------
        public void onInvalidateItemResult(int resultcode, Map<String, Object> resultInfo) {
            // Invalidate replies carry no payload, so only the result code reaches Unity.
            SendResultCode(resultcode);
        }
    };

    /**
     * Picks the error dialog title; BIND also triggers the +1000 code shift in DispErrorDialog.
     */
    public enum eErrorTitle {
        BIND,
        AUTH,
        ISSUE
    };
}
