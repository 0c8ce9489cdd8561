/*
 * Encrypts a UTF-8 string with an embedded RSA public key, using X.509 Base64 form and PKCS#1 v1.5
 * padding, and returns the ciphertext as unwrapped Base64.
 */
package com.jaltevo.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaHelper {
    private static final String PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs9bXGT+oifjtRRUtLeQCtf5uiKhvpe4NR1myBaAV7kDTxEdWkc9P44OXJzlkwdoiIg68MAZTHpKgUNLmKo08LedwNIEEGSunU+eXvchviPnfXdpUoh5VHNdNlhi0+Eohdiu+3XG++rg6FCpgj0LnozNifZaXDQlkSKnh7mLra38wAM46k/AWnrWn0STpnH3uq0cUeS8R0eJUynDMdmEjpw6dKPgLSBjq37cf8yocp1t12LrpJ4zSknUklF+pUWtrc6PrKMZEzYmZCjGpSb9nq3JqUo4nLbSwfoEUhOmTSNSPNkJgac/T5LvNsEuZNBAiJZbTaB2tjmCw70QAHDv3HQIDAQAB";
    private RsaHelper() {}
    /**
     * The key is parsed again on every call. Any failure, including null input or input too long
     * for one RSA block, returns null instead of throwing.
     */
    public static String encrypt(String input) {
        try {
            byte[] der = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(input.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ignored) { return null; }
    }
}
