package ralrarex.android.ui;

/**
 * フレームの処理を打ち切る. メインループはこれを受けて次のフレームへ進む.
 */
public class AbortException extends RuntimeException {
}
