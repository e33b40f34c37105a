/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS5 padding, using a key fixed at
 * construction. Each encryption draws a fresh random 16-byte IV and puts it before the ciphertext,
 * and decryption reads the IV back from those first 16 bytes. The hex methods wrap the byte
 * methods for UTF-8 strings.
 */
package com.rallalin.customorder.ane.common.encrypt;

import com.rallalin.customorder.ane.common.SDKLogger;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;

/**
 * AES暗号化・復号化クラス
 *
 */
public class AESCipher {

  /** デフォルトアルゴリズム. */
  private static final String DEFAULT_ALGORITHM = "AES";

  /** デフォルトブロックモード. */
  private static final String DEFAULT_BLOCK_MODE = "CBC";

  /** デフォルトパディングモード. */
  private static final String DEFAULT_PADDING_MODE = "PKCS5Padding";

  /**
   * アルゴリズムキー</br>
   * データを暗号化させる, 対称鍵暗号化アルゴリズム名/ブロックモード/パディングアルゴリズム.
   */
  private static final String DEFAULT_ALGORITHM_KEY = DEFAULT_ALGORITHM + "/" + DEFAULT_BLOCK_MODE + "/" + DEFAULT_PADDING_MODE;

  /** AES暗号化鍵用の固定長. */
  private static final int AES_KEY_LENGTH = 16;

  /** デフォルト文字コード. */
  private static final String DEFAULT_CHARSET = "UTF-8";

  /** 初期化ベクトルの長さ（AESのブロック長）. */
  private static final int IV_LENGTH = 16;

  /** キー. */
  private SecretKeySpec key;

  /**
   * コンストラクタ.
   *
   * @param keyStr キー文字列
   */
  public AESCipher(String keyStr) {
    try {
      // Keeps the first 16 UTF-8 bytes of keyStr as the key text. A null key, or one shorter than
      // 16 bytes, throws here and is rethrown below as IllegalArgumentException.
      String cryptoKey = new String(keyStr.getBytes(DEFAULT_CHARSET), 0, AES_KEY_LENGTH, DEFAULT_CHARSET);
      // getBytes() uses the platform charset. With an ASCII key this gives exactly 16 bytes, an
      // AES-128 key.
      this.key = new SecretKeySpec(cryptoKey.getBytes(), DEFAULT_ALGORITHM);
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * コンストラクタ.
   *
   * @param keyBytes キーのバイナリデータ
   */
  public AESCipher(byte[] keyBytes) {
    // The bytes are not checked for length here. A length AES does not accept fails later in
    // cipher.init, and not in this constructor.
    this.key = new SecretKeySpec(keyBytes, DEFAULT_ALGORITHM);
  }

  /**
   * 暗号化を行う. 初期化ベクトルは毎回ランダムに生成し、暗号文の前に付ける.
   *
   * @param data 暗号化前のデータ
   * @return 初期化ベクトルと暗号化後のデータ
   */
  @SneakyThrows
  public byte[] encrypt(byte[] data) {
    byte[] iv = new byte[IV_LENGTH];
    // A new IV on every call means that encrypting the same data twice gives different output.
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM_KEY);
    cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
    // PKCS5 padding rounds the data up to the next multiple of 16, always adding at least one
    // byte. For example, 20 bytes become 32 and 16 bytes become 32.
    byte[] encrypt = cipher.doFinal(data);
    // copyOf grows the IV into a buffer big enough for IV plus ciphertext, and the arraycopy fills
    // the tail. The 20-byte example gives 16 + 32 = 48 bytes.
    byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypt.length);
    System.arraycopy(encrypt, 0, result, IV_LENGTH, encrypt.length);
    return result;
  }

  /**
   * 文字列を暗号化、暗号後のデータを16進数文字列に変換する.
   *
   * @param text 暗号化前の文字列
   * @return 暗号化後の16進数文字列
   */
  @SneakyThrows
  public String encryptHex(String text) {
    byte[] encrypt = encrypt(text.getBytes(DEFAULT_CHARSET));
    // Hex doubles the length, so the 48-byte example becomes 96 lowercase hex characters.
    return new String(Hex.encodeHex(encrypt));
  }

  /**
   * 複合化を行う.
   *
   * @param encrypt 初期化ベクトルと暗号化後のデータ（encryptの結果）
   * @return 暗号化前のデータ
   */
  @SneakyThrows
  public byte[] decrypt(byte[] encrypt) {
    Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM_KEY);
    // The input must hold the IV first and be at least 16 bytes long. A wrong key or changed bytes
    // usually fail the padding check in doFinal, which @SneakyThrows rethrows unchecked.
    cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(encrypt, 0, IV_LENGTH));
    return cipher.doFinal(encrypt, IV_LENGTH, encrypt.length - IV_LENGTH);
  }

  /**
   * 16進数文字列を複合化し、複合化後のデータを文字列に変換する.
   *
   * @param hexText 暗号化後の16進数文字列
   * @return 復号化後のデータ
   */
  @SneakyThrows
  public String decryptHex(String hexText) {
    // decodeHex throws DecoderException on odd-length input or non-hex characters.
    byte[] encrypt = Hex.decodeHex(hexText.toCharArray());
    byte[] data = decrypt(encrypt);
    return new String(data, DEFAULT_CHARSET);
  }

}
