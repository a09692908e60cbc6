/*
 * Covers the QR flow end to end. A page URL starts CustomScanner for a result, and the test feeds
 * the camera a synthetic frame holding a QR code. The scanner sends the code to a local HTTP
 * server that stands in for the check page. The server's answer decides whether the scanner closes
 * with a moveURL, shows an alert, scans again or hands a link to MainActivity to open in the
 * browser. Each test sets status and answer before scanning, and the server's thread reads them.
 */
package com.calvaria.si_eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.TextView;

import app.web.AppWebViewClient;

import com.calvaria.si_eduapp.QR.CustomScanner;
import com.calvaria.si_eduapp.QR.CustomViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** A page's QR command, the scanner on the camera, the result server on 127.0.0.1, MainActivity's result. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Written on the server's thread and read on the test thread, hence a thread-safe list; each
     * entry is one request's query string.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int status = 200;
    private String answer;
    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back when the return URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qr/check.asp", exchange -> {
            // Sent as EUC-KR bytes, and the length header counts those bytes, not characters.
            byte[] body = answer.getBytes(Charset.forName("EUC-KR"));
            exchange.sendResponseHeaders(status, body.length);
            // Recorded after the headers go out, so a test that sees the query may still be ahead
            // of the body.
            asked.add(exchange.getRequestURI().getQuery());
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        Device.reset();
    }

    private static String answer(String msgType, String msg, String moveUrl, String urlType) {
        // Values go in unescaped, so they must not contain quotes or backslashes.
        return "[{\"msgType\":\"" + msgType + "\",\"msg\":\"" + msg + "\",\"moveURL\":\"" + moveUrl + "\",\"urlType\":\"" + urlType + "\"}]";
    }

    /** A camera frame (NV21, 640x480) that shows the QR code of the text. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        // NV21 is a full-size luminance plane followed by half as much interleaved chroma: 640*480
        // = 307200 bytes plus 153600, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame holds only grey levels; the loop below overwrites
        // just the luminance plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The code sits centred: (640-360)/2 = 140 across and (480-360)/2 = 60 down, so
                // pixel (140,60) maps to the code's (0,0).
                boolean dark = x >= 140 && y >= 60 && x < 500 && y < 420 && code.get(x - 140, y - 60);
                // Dark modules become luminance 0, and everything else, including the code's own
                // margin, becomes 255.
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /** The page asks for a scan; the scanner screen starts, as the system starts it for the result. */
    private CustomScanner open(String command) throws Exception {
        main = Device.launch();
        String returnUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/qr/check.asp";
        // Hands the page's command URL to the client as if the page had navigated to it, with the
        // return URL and eduKey E7 as query parameters.
        new AppWebViewClient(main, main.webViewManager).shouldOverrideUrlLoading(main.webView,
                "ybmedu://" + command + "?returnURL=" + returnUrl + "&eduKey=E7");
        // Kept so the result can later be sent back to MainActivity for the same request.
        request = shadowOf(main).getNextStartedActivityForResult();
        return Device.start(request.intent);
    }

    private void scan(CustomScanner scanner, String text) throws Exception {
        // Delivers the frame through the camera's preview callback, as the camera would while
        // previewing.
        shadowOf(scanner.barcodeView.camera).invokePreviewCallback(frame(text));
    }

    /** The server will give this answer; a scan opens and the camera shows the code. */
    private CustomScanner scanned(String command, String answer, String code) throws Exception {
        this.answer = answer;
        CustomScanner scanner = open(command);
        scan(scanner, code);
        return scanner;
    }

    private void returnResult(CustomScanner scanner) {
        // Plays the system's part in delivering the scanner's result to MainActivity.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void studentScanOpensTheMoveUrlInMainActivity() throws Exception {
        CustomScanner scanner = scanned("QRopen", answer("", "", "https://m.campus.example/attend/qr_ok.asp", ""), "ROOM-301");
        Device.waitFor(scanner::isFinishing);
        // One request, carrying the app version prefixed with "a", the scanned text as rKey and
        // the eduKey from the command.
        assertEquals(Arrays.asList("version=a1.1.6&rKey=ROOM-301&eduKey=E7"), asked);
        returnResult(scanner);
        assertEquals("https://m.campus.example/attend/qr_ok.asp", main.webView.getUrl());
    }

    @Test
    public void viewfinderDrawsTheBoxOverTheFramingRectOfTheBestPreviewSize() throws Exception {
        CustomScanner scanner = open("QRopen");
        // The preview size the camera was set to; it is 640 wide here.
        Camera.Size preview = scanner.barcodeView.camera.getParameters().getPreviewSize();
        assertEquals(640, preview.width);
        CustomViewfinderView finder = (CustomViewfinderView) scanner.barcodeView.getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888));
        finder.draw(canvas);
        Rect frame = scanner.barcodeView.framingRect;
        // The canvas's description shows that the qr_box drawable was drawn exactly over
        // framingRect.
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/qr_box at (" + frame.left + "," + frame.top
                + ") with height=" + frame.height() + " and width=" + frame.width()));
    }

    @Test
    public void teacherScanAndFailedRequestScanAgain() throws Exception {
        CustomScanner scanner = scanned("te_QRopen", answer("", "", "", ""), "T-1");
        // The empty answer carries no move URL and leaves the teacher's scanner open.
        Device.waitFor(() -> asked.size() == 1);
        // From now on the server fails every request.
        status = 500;
        // Frames go in every 100 ms until a second request arrives, at most 50 rounds, since a
        // single frame may not lead to a request.
        for (int tries = 0; tries < 50 && asked.size() < 2; tries++) {
            Device.run(100);
            scan(scanner, "T-2");
        }
        Device.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast uses a custom view, so its text is read from toast_text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("qr확인에 실패했습니다. 스캔을 다시 진행해주세요.", toast.getText().toString());
        scan(scanner, "T-3");
        // After the failure the scanner takes a new code and sends it as the third request.
        Device.waitFor(() -> asked.size() == 3);
        assertEquals("version=a1.1.6&rKey=T-3&eduKey=E7", asked.get(2));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void alertAnswerGoesOnWithItsButton() throws Exception {
        CustomScanner scanner = scanned("QRopen", answer("0", "출석이 확인되었습니다.", "https://m.campus.example/attend/list.asp", ""), "ROOM-302");
        // Waits for the dialog carrying the answer's msg, which msgType "0" brings up.
        Device.waitFor(ScanTest::isAlert);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("출석이 확인되었습니다.", shadowOf(alert).getMessage().toString());
        assertFalse(scanner.isFinishing());
        Device.click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
        // The positive button closes the scanner with the answer's moveURL in the result.
        assertEquals("https://m.campus.example/attend/list.asp", shadowOf(scanner).getResultIntent().getStringExtra("moveURL"));
    }

    private static boolean isAlert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && "출석이 확인되었습니다.".equals(String.valueOf(shadowOf(latest).getMessage()));
    }

    @Test
    public void unparsableAnswerClosesWithoutAResult() throws Exception {
        CustomScanner scanner = scanned("QRopen", "<html>error</html>", "ROOM-303");
        Device.waitFor(scanner::isFinishing);
        // RESULT_CANCELED means MainActivity gets no moveURL to load.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(scanner);
        assertTrue(scanner.capture.e_2);
    }

    @Test
    public void linkOfAnotherTypeIsOpenedInTheBrowserAfterAsking() throws Exception {
        CustomScanner scanner = scanned("QRopen", answer("1", "다른 사이트로 이동합니다.", "https://www.campus.example/event", "browser"), "EVENT-1");
        Device.waitFor(scanner::isFinishing);
        // With msgType "1" the msg shows as a toast and the scanner closes.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("다른 사이트로 이동합니다.", toast.getText().toString());
        returnResult(scanner);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question names only the scheme and host of the moveURL, without its path.
        assertEquals("인터넷 브라우저로 https://www.campus.example 페이지를 여시겠습니까?", shadowOf(ask).getMessage().toString());
        Device.click(ask, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the full URL, path included, in a browser.
        assertEquals(Uri.parse("https://www.campus.example/event"), Device.nextStarted().getData());
    }
}
