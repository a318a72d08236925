/*
 * Writes a server request's URL, and later its status code with the URL, to the debug log. The
 * fixed text is used as the log tag.
 */
package errorhandle.logger;

/**
 * 서버 요청(인터페이스)과 그 결과를 로그로 남긴다.
 */
public class SnapsInterfaceLogDefaultHandler {

	public static SnapsInterfaceLogDefaultHandler createDefaultHandler() {
		return new SnapsInterfaceLogDefaultHandler();
	}

	public void onSnapsInterfacePreRequest(String url) {
		Logg.d("snaps interface request", url);
	}

	public void onSnapsInterfaceResult(int statusCode, String url) {
		Logg.d("snaps interface result", statusCode + " " + url);
	}
}
