/*
 * Command-line entry point that makes a random 256-bit HmacSHA256 key through SecretKeyGenerator
 * and prints it to standard output in Base64.
 */
package com.rallalin.customorder.ane.common.encrypt.generator;

import java.io.IOException;

/**
 * HmacSHA256の共有鍵を生成する。
 *
 */
@SuppressWarnings("unused")
public final class HmacSHA256SecretKeyGenerator {

  /** アルゴリズム. */
  private static final String ALGORITHM = "HmacSHA256";

  /** キー長. */
  private static final int KEYBIT = 256;

  /**
   * インスタンスを生成できません.
   */
  private HmacSHA256SecretKeyGenerator() {

  }

  /**
   * エントリーポイント.
   *
   * @param args コマンド引数
   * @throws IOException IO例外
   */
  public static void main(String[] args) throws IOException {
    // KEYBIT counts bits, so the printed key decodes to 32 bytes.
    SecretKeyGenerator secretKey = new SecretKeyGenerator(ALGORITHM, KEYBIT);
    secretKey.run();

  }
}
