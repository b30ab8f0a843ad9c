package com.vallatec.panel.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

// Is this copy of the app the real one: it must be signed by exactly one certificate,
// the release certificate whose SHA-256 is below.
final class Integrity {
    /**
     * This is 64 uppercase hex characters compared with equals(), so the formatting below must
     * stay uppercase and two digits per byte.
     */
    private static final String RELEASE_CERT_SHA256 =
            "216669F9A6D7CB70F225D042EBE4D209D33E1D3A55AA470FB4190FD4371FF1B8";

    private Integrity() {}

    static boolean genuine(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            Signature[] sigs;
            // signingInfo and GET_SIGNING_CERTIFICATES exist only from API 28; older releases use
            // GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(c.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // A single signer is expected; anything else is not the real app.
                if (pi.signingInfo == null || pi.signingInfo.hasMultipleSigners()) return false;
                sigs = pi.signingInfo.getApkContentsSigners();
            } else {
                sigs = pm.getPackageInfo(c.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            // On both paths, anything but exactly one certificate fails.
            if (sigs == null || sigs.length != 1) return false;
            byte[] d = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            // %02X keeps leading zeros and prints negative bytes unsigned: 0x0A gives "0A", and -1
            // gives "FF".
            for (byte b : d) sb.append(String.format("%02X", b));
            return RELEASE_CERT_SHA256.equals(sb.toString());
        } catch (Exception e) {
            // Couldn't read our own signature at all: treat the copy as not genuine.
            return false;
        }
    }
}
