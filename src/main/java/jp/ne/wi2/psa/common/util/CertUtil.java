/*
 * Searches the device's Android CA store for GlobalSign certificates by matching the issuer
 * distinguished-name string. One method returns all matches as an array; the other returns the
 * first certificate whose issuer names the R3 root, or null. Both reload the store on each call
 * and log and swallow any exception. After a failure, the first method returns what it collected
 * before the error, while the second returns null.
 */
package jp.ne.wi2.psa.common.util;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import jp.ne.wi2.psa.common.log.Log;

/**
 * 証明書関連のユーティリティクラス.
 *
 */
public class CertUtil {

    private final static String LOG_TAG = "CertUtil";

    public static X509Certificate[] getGlobalSignCertificates() {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            // A KeyStore must be loaded before its aliases can be read; null parameters open the
            // system CA store.
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate cert =
                        keyStore.getCertificate(aliases.nextElement());
                final X509Certificate x509Certificate = (X509Certificate) cert;
                String issuerName = x509Certificate.getIssuerDN().getName();
                // matches requires the whole string to match, so the issuer must start with one of
                // these two CN forms; for example, "CN=GlobalSign Root CA, OU=..." qualifies,
                // while a DN beginning with O= does not.
                if (issuerName.matches("(CN=GlobalSign,|CN=GlobalSign Root CA,).*")) {
                    certs.add(x509Certificate);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGlobalSignCertificates", e);
        }

        return certs.toArray(new X509Certificate[0]);
    }

    public static X509Certificate getGlobalSignCertificate() {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate cert =
                        keyStore.getCertificate(aliases.nextElement());
                final X509Certificate x509Certificate = (X509Certificate) cert;
                String issuerName = x509Certificate.getIssuerDN().getName();
                if (issuerName.matches("(O=GlobalSign,|CN=GlobalSign,|OU=GlobalSign Root CA)" +
                        ".*") && issuerName.contains("OU=GlobalSign Root CA - R3")) {
                    certs.add(x509Certificate);
                }
            }
            if (certs.size() > 0) {
                return certs.get(0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGlobalSignCertificate", e);
        }

        Log.d(LOG_TAG, "getGlobalSignCertificate is null.");
        return null;
    }

}
