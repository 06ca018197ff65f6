/*
 * Emulates a contactless card over Android host card emulation, answering a reader's commands from
 * one DeviceState that onCreate builds from the identifier and key returned by Native.getCardData.
 * A reader must first send pair (INS 0xA4) and then auth (INS 0x88), which derives an AES session
 * key from a fresh random nonce. It then sends get (INS 0xCA) with P2 equal to 1, which returns
 * the identifier encrypted under that key and clears the flags, so every readout needs a new pair
 * and auth. Commands are answered only when config.ini sets nfcIdentification to 2 and, unless
 * nfcIdentifWithoutUnblock is set, the screen is on and unlocked.
 */
package org.dorvirix.id;

import android.app.KeyguardManager;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import ble.BleConstants;
import ble.DeviceState;
import ble.HexUtils;

import crypto.CryptoUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ini4j.Ini;

/**
 * NFC HCE сервис. Эмулирует смарт-карту через HCE (Host Card Emulation).
 * Берёт данные карты из Native.getCardData и отвечает на APDU-команды ридера с AES-шифрованием.
 */
public class NfcService extends HostApduService {

    // identificationMode: команды обрабатываются только в режиме 2
    public DeviceState cardSession;
    /**
     * Starts at 0 and stays there if config.ini is missing, so no command is answered until the
     * file sets it to 2; a reload that finds no file keeps the previous values.
     */
    public int identificationMode;
    public boolean withoutUnblock;

    static {
        // Runs once when the class loads, and loads the Qt libraries only if Native reports none
        // loaded yet, so they are not loaded a second time when another component already did.
        if (Native.listLoadedLibraries().isEmpty()) {
            Native.loadQtLibs();
            Log.d(NfcService.class.getSimpleName(), "Qt libs loaded in NfcService.");
        }
    }

    // Читает config.ini: nfcIdentification - режим идентификации, nfcIdentifWithoutUnblock - игнорировать блокировку экрана
    public final void loadConfig() {
        // Any parse or read error is logged and swallowed, so the service keeps running with
        // whatever values the fields held before.
        try {
            File configFile = new File(getFilesDir(), "config.ini");
            if (!configFile.exists()) {
                Log.w("NfcService", "config.ini not found");
                return;
            }

            Ini ini = new Ini(configFile);

            // nfcIdentification
            Integer nfcIdentification = ini.get("General", "nfcIdentification", Integer.class);
            // A missing key reads as null and maps to 0, which turns command handling off;
            // nfcIdentification=2 turns it on.
            identificationMode = (nfcIdentification != null) ? nfcIdentification : 0;

            // nfcIdentifWithoutUnblock
            Boolean withoutUnblockBool = ini.get("General", "nfcIdentifWithoutUnblock", Boolean.class);
            // A missing key maps to false, which keeps the screen-lock check in processCommandApdu
            // active.
            withoutUnblock = (withoutUnblockBool != null) ? withoutUnblockBool : false;

            Log.d("NfcService", "Config reloaded: nfcIdentification=" + identificationMode +
                    ", withoutUnblock=" + withoutUnblock);

        } catch (Exception e) {
            Log.e("NfcService", "Error reading config: " + e.getMessage());
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        String[] cardData = Native.getCardData();
        // Without card data the session stays null and config is not read, so processCommandApdu
        // returns null for every command.
        if (null == cardData) {
            return;
        }
        // Element 0 holds the identifier in hex and element 1 holds the AES key that decrypts the
        // auth payload.
        byte[] cardIdentifier = HexUtils.fromHex(cardData[0]);
        byte[] cardKey = HexUtils.fromHex(cardData[1]);
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        DeviceState session = new DeviceState();
        session.nonce = null;
        session.secretKey = null;
        session.paired = false;
        session.connected = false;
        session.vibrator = vibrator;
        // копия массива переворачивается
        byte[] reversed = Arrays.copyOf(cardIdentifier, cardIdentifier.length);
        session.cardIdentifier = reversed;
        if (reversed != null) {
            // Swaps pairs from both ends toward the middle; with an odd length the middle byte
            // stays where it is.
            for (int i = reversed.length - 1, j = 0; i > j; i--, j++) {
                byte tmp = reversed[i];
                reversed[i] = reversed[j];
                reversed[j] = tmp;
            }
        }
        session.cardKey = cardKey;
        cardSession = session;

        loadConfig();
    }

    @Override
    public final void onDeactivated(int reason) {
        // Losing the link or being deselected clears both flags, so the next tap must pair and
        // authenticate again before get is allowed.
        if (cardSession != null) {
            cardSession.paired = false;
            cardSession.connected = false;
        }
    }

    @Override
    public final void onDestroy() {
        // With the session gone, any later processCommandApdu call returns null.
        cardSession = null;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This action re-reads config.ini into the running service without rebuilding the card
            // session.
            if("RELOAD_MY_NFC_SERVICE_CONFIG".equals(intent.getAction())) {
                Log.d(NfcService.class.getSimpleName(), "NfcService - onStartCommand");
                this.loadConfig();
            }
        }

        // stopSelf(startId) ends the started state only if no newer start request has arrived, and
        // START_NOT_STICKY keeps the system from redelivering this intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    // Проверяет режим идентификации и блокировку экрана перед выполнением команды
    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (null == cardSession) {
            return null;
        }

        // Returning null sends no response APDU from this method.
        if(this.identificationMode != 2) {
            return null;
        }

        KeyguardManager km = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Setting withoutUnblock skips both checks; otherwise a locked keyguard or a
        // non-interactive screen refuses the command.
        if (!withoutUnblock && (km.isKeyguardLocked() || !power.isInteractive())) {
            return null;
        }

        DeviceState sess = cardSession;
        byte[] cardIdentifier = sess.cardIdentifier;
        // Bytes 0 to 3 are CLA, INS, P1 and P2, so a command of four bytes or fewer carries no Lc
        // or data and gets the length-error status.
        if (commandApdu.length <= 4) {
            return BleConstants.STATUS_ERROR_LENGTH;
        }
        try {
            byte[] buf;
            byte P2 = commandApdu[3];
            switch (commandApdu[1]) {
                case (byte) 0x88: // auth
                    // Auth before pair answers with two zero IV blocks followed by the auth-error
                    // status.
                    if (!sess.paired) {
                        return HexUtils.concat(BleConstants.ZERO_IV, BleConstants.ZERO_IV, BleConstants.STATUS_ERROR_AUTH);
                    }
                    // A new auth attempt first drops the previous nonce and key.
                    sess.nonce = null;
                    sess.secretKey = null;
                    // Lc (byte 4) is split in half: the first half is the encrypted key and the
                    // second half is an encrypted check value. For example, Lc 0x20 takes bytes 5
                    // to 20 and bytes 21 to 36.
                    byte[] encryptedKey = Arrays.copyOfRange(commandApdu, 5, 5 + commandApdu[4] / 2);
                    byte[] encryptedDefaultKey = Arrays.copyOfRange(commandApdu, 5 + commandApdu[4] / 2, 5 + commandApdu[4]);
                    SecretKeySpec keySpec = new SecretKeySpec(sess.cardKey, "AES");
                    byte[] defaultKey = CryptoUtils.decrypt("AES/ECB/NoPadding", encryptedDefaultKey, keySpec, null);
                    byte[] key = null;
                    // The key half is decrypted only when the check half decrypts to DEFAULT_KEY
                    // under the card key.
                    if (Arrays.equals(defaultKey, BleConstants.DEFAULT_KEY)) {
                        key = CryptoUtils.decrypt("AES/ECB/NoPadding", encryptedKey, keySpec, null);
                    }
                    if (key == null) {
                        // On failure the reply echoes the encrypted key after a zero IV block and
                        // ends with the auth-error status.
                        return HexUtils.concat(BleConstants.ZERO_IV, encryptedKey, BleConstants.STATUS_ERROR_AUTH);
                    } else {
                        // The nonce is as long as the decrypted key. Each session-key byte is
                        // nonce XOR key, so nonce byte 0x0F and key byte 0xF0 give 0xFF. A reader
                        // holding the key can rebuild the session key from the nonce sent back
                        // below, and get later uses the same nonce as the IV.
                        byte[] nonce = new byte[key.length];
                        sess.nonce = nonce;
                        new SecureRandom().nextBytes(nonce);
                        byte[] sessionKey = new byte[sess.nonce.length];
                        for (int i = 0; i < sess.nonce.length; i++) {
                            sessionKey[i] = (byte) (sess.nonce[i] ^ key[i]);
                        }
                        sess.secretKey = new SecretKeySpec(sessionKey,
                                "AES");
                        sess.connected = true;
                        return HexUtils.concat(sess.nonce,
                                BleConstants.DEFAULT_KEY, BleConstants.STATUS_OK);
                    }
                case (byte) 0xa4: // pair
                    byte[] psk1 = Arrays.copyOfRange(commandApdu, 5, 5 + commandApdu[4]);
                    // Pairing only sets the flag that auth checks.
                    sess.paired = true;
                    return BleConstants.STATUS_OK;
                case (byte) 0xca: // get
                    if (!sess.paired || !sess.connected) {
                        return BleConstants.STATUS_ERROR_AUTH;
                    }
                    // Everything from Lc onward is folded big-endian into an int, so bytes 00 01
                    // give 1. More than four such bytes throws, and the catch turns that into the
                    // auth-error status and a reset.
                    buf = Arrays.copyOfRange(commandApdu, 4, commandApdu.length);
                    if (buf.length > 4) {
                        throw new RuntimeException("Too big to fit in int");
                    }
                    int valueGet = 0;
                    for (int i = 0; i < buf.length; i++) {
                        valueGet <<= 8;
                        valueGet ^= buf[i] & 0xFF;
                    }

                    // Only P2 = 1 returns data: the reversed identifier encrypted with the session
                    // key and the nonce as IV. The reply is a one-byte length, then the
                    // ciphertext, then the OK status, with a 100 ms vibration. Clearing the flags
                    // allows one readout per authentication.
                    if (P2 == 1) {
                        byte[] encryptedIdentifier = CryptoUtils.encrypt(cardIdentifier, sess.secretKey, new IvParameterSpec(sess.nonce));
                        sess.paired = false;
                        sess.connected = false;
                        byte[] answer = HexUtils.concat(new byte[]{(byte) cardIdentifier.length},
                                encryptedIdentifier, BleConstants.STATUS_OK);
                        sess.vibrator.vibrate(100L);
                        return answer;
                    }
                    // Other P2 values fall through to the length-error status, and so do unknown
                    // INS codes.
                    break;
            }
        } catch (Exception ex) {
            // Any failure is logged with its stack trace, the session is reset to unpaired, and
            // the reader gets the auth-error status.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e("NfcService", sw.toString());
            sess.paired = false;
            sess.connected = false;
            return BleConstants.STATUS_ERROR_AUTH;
        }
        return BleConstants.STATUS_ERROR_LENGTH;
    }
}
