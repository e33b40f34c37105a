package air.com.jins_jp.paint.app;

/**
 * Versionコード出力クラス.
 */
public class GetVersionCode {
    /**
     * Mainメソッド
     * @param args args
     */
    public static void main(String[] args) {
        // Prints a fixed literal; no build metadata is read to produce it.
        System.out.println("2.0.2");
    }
}
