/*
 * Builds the SMS Retriever hash from the package manager of the context it wraps, giving one hash
 * per signing certificate of the running package.
 */
package com.priletia.vmssupervisor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's hash that ends an SMS Retriever message: the first 9 bytes of SHA-256 over
 * "package signature", in Base64 and cut to 11 characters.
 */
public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context context) {
        super(context);
    }

    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<String>();
        try {
            // GET_SIGNATURES returns every certificate the package is signed with, so the list can
            // hold more than one hash.
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String appInfo = getPackageName() + " " + signature.toCharsString();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = Arrays.copyOf(digest.digest(appInfo.getBytes(StandardCharsets.UTF_8)), 9);
                // Nine bytes are 72 bits, which is exactly 12 Base64 characters with no padding;
                // the substring keeps the first 11.
                hashes.add(Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
            }
        } catch (Exception ex) {
            // On any failure the hashes made so far are still returned, which can be an empty
            // list.
            Logger.log("[AppSignatureHelper] $getAppSignatures$ :: error = " + ex.toString(), true);
        }
        return hashes;
    }
}
