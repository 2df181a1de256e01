/*
 * Runs a scripted session in the order a game would call the plug-in, printing each return value
 * and dialog to standard output instead of asserting. It binds, names the receiving object, makes
 * a fresh 2048-bit key and runs the four market jobs. After each job, answer idles the looper and,
 * if a dialog opened, presses the given button and prints the recorded result. Against the stub
 * client every job comes back refused or unpaid.
 */
package com.galtatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Base64;

// The game's part, as a Unity game's scripts would play it; run by: mvn -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final KiwiActivity kiwi = KiwiActivity.GetInstance();

    @Test
    public void play() throws Exception {
        // Sends Robolectric's log to standard output, so the messages UnitySendMessage logs appear
        // between the printed steps.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("Bind: " + kiwi.Bind());
        kiwi.InitSendMessage("ExampleObj");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh key signs nothing the stub returns, so it only has to parse.
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

        System.out.println("Start_AuthorizeLicense: " + kiwi.Start_AuthorizeLicense(key, "3600", "example-seed"));
        answer(AlertDialog.BUTTON_POSITIVE);
        System.out.println("Start_IssueReceipt: " + kiwi.Start_IssueReceipt(key, "item01"));
        // A cancelled purchase shows no dialog, so this step prints "(no dialog)".
        answer(AlertDialog.BUTTON_POSITIVE);
        System.out.println("Start_ConfirmReceipt: " + kiwi.Start_ConfirmReceipt(key, "item01"));
        answer(AlertDialog.BUTTON_POSITIVE);
        System.out.println("Start_InvalidateItem: " + kiwi.Start_InvalidateItem("item01"));
        answer(AlertDialog.BUTTON_POSITIVE);

        System.out.println("DispDialog_Jump: " + kiwi.DispDialog_Jump());
        // The jump dialog is answered with "No", which records 2.
        answer(AlertDialog.BUTTON_NEGATIVE);
        kiwi.Unbind();
        System.out.println("Unbind");
    }

    // Each frame the game asks whether a dialog is open; the player presses the given button.
    private void answer(int button) {
        // Idled first, so a dialog posted by the job is open before CheckDialogOpen is asked.
        shadowOf(Looper.getMainLooper()).idle();
        if (!kiwi.CheckDialogOpen()) {
            System.out.println("  (no dialog)");
            return;
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("  dialog: [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
        System.out.println("  player presses: " + dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        // Idled again so the click's result is recorded before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  CheckDialogOpen: " + kiwi.CheckDialogOpen() + ", GetDialogResult: " + kiwi.GetDialogResult());
    }
}
