/*
 * Offers string helpers for password-based AES, DES decryption, SHA-1 and MD5 digests, and hex
 * conversion. encrypt and decrypt form a pair: both derive the same AES key from the password and
 * the fixed keySalt with PBKDF2. Ciphertext travels as uppercase hex, written by toHex and read
 * back by hexToBytes. Text becomes bytes in the platform default charset, except in sha1Hex and
 * desDecrypt, which use UTF-8.
 */
package am.ena.utils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class Crypto {

    private static final String keySalt    = "KEY_SALT_PLACEHOLDER";
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String toHexString(String str) {
        return toHex(str.getBytes());
    }

    public static String encrypt(String password, String toBeCrypted) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String result;
        char[] chars    = password.toCharArray();
        byte[] bytes    = keySalt.getBytes();
        // Uses the same derivation as decrypt, so a value encrypted here decrypts only with the
        // identical password.
        SecretKey key   = deriveKey(chars, bytes);
        byte[] rawKey   = key.getEncoded();
        byte[] toCrypt  = toBeCrypted.getBytes();
        byte[] encrypted = aesEncrypt(rawKey, toCrypt);

        result = Crypto.toHex(encrypted);
        return result;
    }

    public static String hexToString(String txtInHex) {
        byte[] bytes = hexToBytes(txtInHex);
        return new String(bytes);
    }

    public static String decrypt(String password, String hexEncryptedText) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        char[] chars = password.toCharArray();
        byte[] bytes = keySalt.getBytes();
        SecretKey key = deriveKey(chars, bytes);
        byte[] rawKey = key.getEncoded();

	    // Expects the hex that encrypt produced; hexToBytes drops an odd trailing digit. A wrong
	    // password or altered text usually shows up as a BadPaddingException from doFinal.
	    byte[] encrypted = Crypto.hexToBytes(hexEncryptedText);

        byte[] decrypted = aesDecrypt(rawKey,
                encrypted);

        return new String(decrypted);
    }

    public static String sha1(String msg) throws SignatureException {
        return sha1Hex(msg, true);
    }

    /**
     * Any failure, including a missing digest or charset, is rethrown as a SignatureException that
     * wraps the cause.
     */
    private static String sha1Hex(String str, boolean toLowerCase) throws SignatureException {

        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(str.getBytes("UTF-8"));

            if (toLowerCase){

                result = new String(bytesToHex(md.digest())).toLowerCase();

            }else{

                result = new String(bytesToHex(md.digest()));
            }
        } catch(Exception e) {
            throw new SignatureException(e);
        }

        return result;
    }

    private static String toHex(byte[] buf) {

        if (buf == null) return "";

        StringBuffer result = new StringBuffer(2*buf.length);

        for (byte elem:buf) {
            appendHexByte(result, elem);
        }
        return result.toString();
    }

    private static SecretKey deriveKey(char[] password, byte[] keySalt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 1000 iterations give a 128-bit key, so aesEncrypt and aesDecrypt always receive 16 raw
        // bytes.
        SecretKey result = kf.generateSecret(new PBEKeySpec(password, keySalt, 1000 /*iterations*/, 128));
        return result;
    }

    private static void appendHexByte(StringBuffer appendTo, byte nextByte) {

        // The shift sign-extends negative bytes, so the & 0x0F masks are what keep each index
        // within 0..15. For byte 0xA5 (-91), the high nibble gives 'A' and the low nibble gives
        // '5'.
        appendTo.append(HEX_DIGITS.charAt((nextByte>>4) & 0x0F)).append(HEX_DIGITS.charAt(nextByte & 0x0F));
    }


    private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
        // Only the algorithm name is given, so mode and padding come from the provider's defaults;
        // aesDecrypt passes the same string so both sides agree.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(encrypted);
    }

    public static String md5(final String str) {

        String result = "";

        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // Hashes the default-charset bytes. If MD5 is unavailable, the stack trace is printed
            // and the empty result is returned.
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }


        return result;
    }

    private static byte[] hexToBytes(String hex){
        // Integer division drops a trailing odd digit. byteValue wraps values above 0x7F, e.g.
        // "FF" parses to 255 and becomes -1. A pair that isn't hex throws NumberFormatException.
        int i,bytesCount = (hex.length() / 2);
        byte[] bytes = new byte[bytesCount];

        for (i=0; i<bytesCount; i++) {
            String k = hex.substring(i*2,(i*2)+2);
            bytes[i] = Integer.valueOf(k,16).byteValue();
        }


       return bytes;
    }

    private static String bytesToHex(byte[] b) {
        // Signum 1 reads the bytes as a positive number, and a width of twice the byte count
        // restores the leading zeros that BigInteger drops, e.g. a 20-byte SHA-1 digest gives
        // exactly 40 uppercase digits.
        BigInteger bi = new BigInteger(1, b);
        return String.format("%0" + (b.length << 1) + "X", bi);
    }

    public  static   String desDecrypt(String key, String sSrc){
        try {

            // DESKeySpec uses the first 8 key bytes and throws if there are fewer. Any failure in
            // this method is logged through AppLog and turned into an empty string.
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            //IV 必须八个字节
            IvParameterSpec iv = new IvParameterSpec(Hex.decodeHex("1234567890ABCDEF".toCharArray()));

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // The input is Base64 text of the ciphertext; the decrypted bytes are read back in the
            // default charset.
            byte[] decodeBase64 = Base64.decodeBase64(sSrc.getBytes());
            byte[] doFinal = cipher.doFinal(decodeBase64);

            return new String(doFinal);

        } catch (Exception e) {
            AppLog.error("Crypto", e.getMessage());
        }

        return "";
    }
}
