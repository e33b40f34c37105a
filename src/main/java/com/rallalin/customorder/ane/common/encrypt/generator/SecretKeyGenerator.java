package com.rallalin.customorder.ane.common.encrypt.generator;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * HMAC共有鍵の生成クラス。<br>
 *
 */
@SuppressWarnings("unused")
public class SecretKeyGenerator {

  /** アルゴリズム. */
  private String algorithm;

  /** キー長. */
  private int keybit;

  /**
   * コンストラクタ.
   *
   * @param algorithm アルゴリズム
   * @param keybit キー長
   */
  public SecretKeyGenerator(String algorithm, int keybit) {
    this.algorithm = algorithm;
    this.keybit = keybit;
  }

  /**
   * キーを生成し、Base64文字列で出力する。<br>
   *
   * @throws IOException IOエラー
   */
  public void run() throws IOException {

    // メイン処理
    byte[] key = makeKey(keybit);

    // Base64エンコード。
    String encKey = encodeKey(key);

    // 出力。
    System.out.println(encKey);
  }

  /**
   * キーを生成する。
   *
   * @param keybit キービット数
   * @return キープレーンバイト
   */
  public byte[] makeKey(int keybit) {

    try {
      KeyGenerator generator = KeyGenerator.getInstance(algorithm);

      // 乱数生成アルゴリズムを固定する。
      SecureRandom secrand;
      secrand = SecureRandom.getInstance("SHA1PRNG");

      generator.init(keybit, secrand);

      SecretKey secretKey = generator.generateKey();

      return secretKey.getEncoded();
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * キーをBase64エンコードする。
   *
   * @param key キーバイト
   * @return Base64文字列
   * @throws IOException IO例外
   */
  public String encodeKey(byte[] key) throws IOException {
    return Base64.encodeToString(key, Base64.DEFAULT);
  }
}
