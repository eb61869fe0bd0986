/*
 * Runtime exception whose message is also stored statically, so getDetail() returns it after the
 * catch.
 */
package ralrarex.android.ui;

/**
 * 詳細つきのエラー. 最後に作られたものの詳細を getDetail() で返す.
 */
public class ErrorDetail extends RuntimeException {

	private static String detail;

	public ErrorDetail(String detail) {
		super(detail);
		ErrorDetail.detail = detail;
	}

	public static String getDetail() {
		return ErrorDetail.detail;
	}

}
