package com.rallalin.customorder.ane.common.encrypt;

import com.rallalin.customorder.ane.common.SDKLogger;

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

  /** キー. */
  private SecretKeySpec key;

  /** 初期化ベクトル. */
  private IvParameterSpec iv;

  /**
   * コンストラクタ.
   *
   * @param keyStr キー文字列
   */
  public AESCipher(String keyStr) {
    try {
      String cryptoKey = new String(keyStr.getBytes(DEFAULT_CHARSET), 0, AES_KEY_LENGTH, DEFAULT_CHARSET);
      this.key = new SecretKeySpec(cryptoKey.getBytes(), DEFAULT_ALGORITHM);
      this.iv = new IvParameterSpec(cryptoKey.getBytes());
    } catch (Exception e) {
      SDKLogger.error(e.getMessage(), e);
    }
  }

  /**
   * コンストラクタ.
   *
   * @param keyBytes キーのバイナリデータ
   */
  public AESCipher(byte[] keyBytes) {
    this.key = new SecretKeySpec(keyBytes, DEFAULT_ALGORITHM);
    this.iv = new IvParameterSpec(keyBytes);
  }

  /**
   * 暗号化を行う.
   *
   * @param data 暗号化前のデータ
   * @return 暗号化後のデータ
   */
  @SneakyThrows
  public byte[] encrypt(byte[] data) {
    Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM_KEY);
    cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
    return cipher.doFinal(data);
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
    return new String(Hex.encodeHex(encrypt));
  }

  /**
   * 複合化を行う.
   *
   * @param encrypt 暗号化後のデータ
   * @return 暗号化前のデータ
   */
  @SneakyThrows
  public byte[] decrypt(byte[] encrypt) {
    Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM_KEY);
    cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
    return cipher.doFinal(encrypt);
  }

  /**
   * 16進数文字列を複合化し、複合化後のデータを文字列に変換する.
   *
   * @param hexText 暗号化後の16進数文字列
   * @return 復号化後のデータ
   */
  @SneakyThrows
  public String decryptHex(String hexText) {
    byte[] encrypt = Hex.decodeHex(hexText.toCharArray());
    byte[] data = decrypt(encrypt);
    return new String(data, DEFAULT_CHARSET);
  }

}
