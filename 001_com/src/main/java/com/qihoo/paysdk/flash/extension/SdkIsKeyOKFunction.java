/*
 * Checks whether the app is signed with an expected key. It reads the package's signing
 * certificates and digests each certificate's encoded public key. Each digest is hex-encoded in
 * uppercase and compared with KEY, and call() wraps the boolean outcome for AIR.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SdkIsKeyOKFunction implements FREFunction {
	private final static String KEY = "";

	private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final String TAG = "SdkIsKeyOKFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext arg0, FREObject[] arg1) {
		FREObject result = null;
		
		try {
			activity = arg0.getActivity();
			// activity must be set before isKeyOk() runs, because isKeyOk() reads it.
			result = FREObject.newObject(isKeyOk());
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns true as soon as any certificate's hash equals KEY, and false when none does.
	 */
	public boolean isKeyOk() {
		PackageManager pm = activity.getPackageManager();
		String packageName = activity.getPackageName();
		
		boolean result = false;
		String[] certHashes = null;
		try {
			PackageInfo pi = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			CertificateFactory cf = CertificateFactory.getInstance("");
			Signature[] certs = pi.signatures;
			// The hashes array holds one entry per signature, in signature order.
			certHashes = new String[certs.length];
			for (int i = 0; i < certs.length; i++) {
				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(certs[i]
								.toByteArray()));
				PublicKey key = cert.getPublicKey();
				byte[] publicKey = key.getEncoded();
				// hash of the signing certificate's public key
				String hash = getHash(publicKey);
				certHashes[i] = hash;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}

		for (String pKey : certHashes){
			Log.d(TAG, "pKey=" + pKey);
			// The comparison is made on KEY, so a null hash is simply unequal.
			if (KEY.equals(pKey)){
				result = true;
				break;
			}
		}		
		return result;
	}

	private static String getHash(byte[] bytes) {
		String hash = null;
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("");
			md.update(bytes);
			hash = toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// This returns null when the digest algorithm is unavailable.
		return hash;
	}

	private static String toHexString(byte[] bytes) {
		// The buffer is sized at two hex characters per byte.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking before the shift avoids sign extension; byte -1 (0xFF) gives (0xF0) >>> 4 =
			// 15, which maps to 'F', so -1 becomes "FF" and 0x3C becomes "3C".
			sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}
}
