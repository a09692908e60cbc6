/*
 * Feeds UpdateChecker.parseDocument small version documents and records what reaches the listener,
 * which this test implements itself. Each parse runs the document on a worker thread, then drains
 * the main looper so the handler's messages reach the callbacks, and expects onCheckFinished every
 * time. The cases pin which notice wins, when an update is needed, and that an OS minimum above
 * the device hides only the notices.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** parseDocument on small version documents; the app is versionName 1.1.6, versionCode 116. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest implements UpdateChecker.UpdateListener {
    /**
     * JUnit makes a new instance for each test, so the checker and the recorded fields below start
     * empty every time.
     */
    private final UpdateChecker checker = new UpdateChecker(RuntimeEnvironment.getApplication(), this);
    private HashMap<String, String> notice;
    private ArrayList<String> updateInfo;
    private NodeList banners;
    /**
     * Boxed so that null means onVersionChecked never came.
     */
    private Boolean updateNeeded;
    private boolean finished;

    @Override
    public void onVersionChecked(boolean isToInstall, String toVersion) {
        updateNeeded = isToInstall;
    }

    @Override
    public void showNotice(HashMap<String, String> noticeInfo) {
        notice = noticeInfo;
    }

    @Override
    public void showUpdateInfo(ArrayList<String> info) {
        updateInfo = info;
    }

    @Override
    public void showBanners(NodeList bannerNodes) {
        banners = bannerNodes;
    }

    @Override
    public void onCheckFinished() {
        finished = true;
    }

    private static String notices(String... ids) {
        StringBuilder xml = new StringBuilder();
        for (String id : ids) {
            // Each notice carries its id and the message "공지 " followed by the id, which the tests
            // match against noticeMsg.
            xml.append("<notice><noticeid>").append(id).append("</noticeid><message>공지 ").append(id).append("</message></notice>");
        }
        return xml.toString();
    }

    private void parse(String osver, String appver, String body) throws Exception {
        String xml = "<version_info><osver_min>" + osver + "</osver_min><appver>" + appver + "</appver>" + body + "</version_info>";
        // A new handler for each parse, set before the worker starts, so everything parseDocument
        // sends goes through it.
        checker.handler = checker.new UpdateHandler();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // as the app does: on the check's worker thread, with the handler on the main looper
        Thread worker = new Thread(() -> checker.parseDocument(doc));
        worker.start();
        // Joining first means every message is queued before idle runs them; otherwise the
        // callbacks could arrive after the asserts.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished);
    }

    @Test
    public void firstNoticeByPriorityIsShown() throws Exception {
        // No update is needed here, and of the two notices 0004 is the one handed on, not 0003.
        parse("", "1.1.6", "<noti_info>" + notices("0003") + "</noti_info><noti_info>" + notices("0004") + "</noti_info>");
        assertFalse(updateNeeded);
        assertEquals("공지 0004", notice.get("noticeMsg"));
    }

    @Test
    public void updateNoticesAreLeftOutWhenNoUpdateIsNeeded() throws Exception {
        // "116" equals the app's versionCode, so no update is needed: the notices 0006 and 0005
        // are skipped and only 0002 is left.
        parse("", "116", "<noti_info>" + notices("0006") + "</noti_info><noti_info>" + notices("0005") + "</noti_info>"
                + "<noti_info>" + notices("0002") + "</noti_info>");
        assertFalse(updateNeeded);
        assertEquals("공지 0002", notice.get("noticeMsg"));
    }

    @Test
    public void newerDottedVersionOrVersionCodeNeedsTheUpdate() throws Exception {
        // "1.1.10" beats 1.1.6 part by part (10 > 6), and "117" beats 116, so both need the
        // update.
        for (String appver : new String[] {"1.1.10", "117"}) {
            notice = null;
            // With an update needed, 0005 is chosen over 0002 and over the notice with an empty
            // id.
            parse("", appver, "<noti_info>" + notices("", "0002", "0005") + "</noti_info>");
            assertTrue(appver, updateNeeded);
            assertEquals("공지 0005", notice.get("noticeMsg"));
        }
    }

    @Test
    public void osVersionAboveTheDeviceHidesNoticesButNotUpdateInfoOrBanners() throws Exception {
        // An osver_min of 99 is above the device's OS level, so the notice is dropped and a toast
        // is shown, while the update info and banners still arrive.
        parse("99", "1.1.6", "<noti_info>" + notices("0004") + "</noti_info>"
                + "<source_db><version>1.2.0</version><url>https://store.example/app</url></source_db>"
                + "<banner><bannerid>7</bannerid></banner>");
        assertNull(notice);
        assertEquals("최신버전의 운영체제를 사용하셔야 모든 기능을 사용하실 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("1.2.0", updateInfo.get(0));
        assertEquals("https://store.example/app", updateInfo.get(1));
        assertEquals(1, banners.getLength());
    }

    @Test
    public void emptyVersionOrBannerIdSendsNeither() throws Exception {
        // An empty version and an empty bannerid suppress both callbacks.
        parse("", "1.1.6", "<source_db><version></version><url>u</url></source_db><banner><bannerid></bannerid></banner>");
        assertNull(updateInfo);
        assertNull(banners);
        assertNull(notice);
    }

    @Test
    public void versionsCompareByNumberAndIgnoreTrailingZeros() {
        // Parts compare as numbers, not as text: 10 > 9, whereas as strings "1.10" would sort
        // before "1.9".
        assertEquals(1, checker.new Version("1.10").compareTo(checker.new Version("1.9")));
        assertEquals(-1, checker.new Version("1.1.6").compareTo(checker.new Version("1.1.10")));
        // A missing trailing part counts as zero, so 1.2 and 1.2.0 are equal.
        assertEquals(checker.new Version("1.2"), checker.new Version("1.2.0"));
    }
}
