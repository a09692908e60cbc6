/*
 * Fetches an XML version document from an update server and compares its version with the
 * installed app. It then picks at most one notice, the store update info and the banners, and
 * hands each to an UpdateListener through a Handler. fetchVersionXml opens the request and passes
 * the parsed document to parseDocument. parseDocument stores results in noticeMessages, updateInfo
 * and bannerNodes, then sends message codes 0 (notice), 1 (update), 2 (banners) and 3 (finished).
 * UpdateHandler reads those same fields when it handles each code, so each field must be set
 * before its message is sent, and handler must be assigned before parsing runs.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// 업데이트 봇

public class UpdateChecker {

    /**
     * onVersionChecked is called directly from parseDocument on the parsing thread, while the
     * other callbacks arrive through UpdateHandler messages.
     */
    public interface UpdateListener {
        public void onVersionChecked(boolean isToInstall, String toVersion);        // 새 버전이 있는지 알려줌
        public void showNotice(HashMap<String, String> noticeInfo);                 // 공지사항 보여줌
        public void showUpdateInfo(ArrayList<String> updateInfo);                   // 업데이트 정보 전달
        public void showBanners(NodeList bannerNodes);                              // 배너 보여줌
        public void onCheckFinished();                                              // 체크와 액션 모두 완료
    }

    //////////////////////////// 전역변수 선언부 ////////////////////////////

    public Context context;                    // 인텐트, 프로그램 관련
    /**
     * Priority for the single notice shown: parseDocument tries these IDs in turn and keeps the
     * first one present, so if 0002 and 0003 are both candidates, 0003 wins.
     */
    public String[] noticeOrder = {            // 공지 우선순위
            "0004",
            "0003",
            "0006",
            "0005",
            "0002"
    };
    public UpdateListener listener = null;     // UI를 위한 업데이트 리스너
    public Thread worker;
    public Runnable fetchTask;
    /**
     * Receives every result message; UpdateHandler's switch matches the codes 0 to 3 that
     * sendResult and parseDocument send.
     */
    public Handler handler;
    public String appId = null;                // 앱아이디
    public String store = null;                // 앱스토어
    public String platform = "0003";           // 플랫폼
    /**
     * Set during parsing; besides the update decision, it picks which set of notices is filtered.
     */
    public boolean updateNeeded = false;       // 업데이트 필요 여부

    /**
     * Each is filled just before its message code is sent, and UpdateHandler reads it back when
     * handling that code.
     */
    public ArrayList<String> noticeMessages = null;
    public ArrayList<String> updateInfo = null;
    public NodeList bannerNodes = null;

    //////////////////// 메소드 ////////////////////
    // -> 생성자
    public UpdateChecker(Context context, UpdateListener listener) {

        // Any failure in fetching or parsing is printed and still reported as code 3, so
        // onCheckFinished runs even when the check fails.
        this.fetchTask = new Runnable() {
            @Override
            public void run() {
                try {
                    fetchVersionXml(UpdateChecker.this);    // version xml 받기
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult(null, 3);
                }
            }
        };
        this.context = context;
        this.listener = listener;

    }

    // -> xml 응답 요청 및 받아오기
    public static void fetchVersionXml(UpdateChecker checker) throws Exception {
        HttpURLConnection connection = null;
        String[] httpMethod = {"POST", "PUT", "DELETE"};
        String update_url = "https://www.update-server.example/mobile/version/version_chk.asp"+"?appid="+checker.appId+"&store="+checker.store+"&platform="+checker.platform;
        URL url = new URL(update_url);
        connection = (HttpURLConnection)url.openConnection();
        connection.setDefaultUseCaches(false);
        boolean isSuccess = false;
        for (int i = 0; i < httpMethod.length; i++) {
            if (i > 0) {
                // 앞선 시도로 이미 연결된 커넥션은 메소드를 바꿀 수 없으므로 새로 연다
                connection.disconnect();
                connection = (HttpURLConnection)url.openConnection();
            }
            connection.setRequestMethod(httpMethod[i]);

            if (!httpMethod[i].equals("GET") ) {
                connection.setDoOutput(true);
                // Opening and closing the output stream sends an empty request body with the
                // chosen method.
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.flush();
                out.close();
            }
            // getResponseCode performs the request; the first 200 ends the loop, leaving
            // connection on the request that succeeded.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                isSuccess = true;
                break;
            }
        }
        InputStream in = null;
        if ( isSuccess ) {
            in = connection.getInputStream();
        }
        // Reached only when all three methods failed to return 200.
        if ( in == null ) throw new Exception("통신오류");

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Turning off external entities keeps the parser from loading outside resources named
            // in the XML; a parser that rejects these features keeps its defaults.
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 지원하지 않는 파서는 기본 설정 사용
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);                                                                                           // xml 파일을 Document 형태로 받아서 파싱
            // parseDocument runs inside this try, so its exceptions also become the parsing error,
            // and the finally block still closes the stream and connection.
            checker.parseDocument(doc);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("파싱 오류");
        } finally {
            in.close();
            connection.disconnect();        // http 통신 소켓 끊기
        }


    }

    // 받아온 Document 파싱하는 메소드
    public final void parseDocument(Document doc) {
        ArrayList<Node> nl = new ArrayList<>();

        NodeList notices = doc.getElementsByTagName("noti_info");
        // With no noti_info element, the version comparison below is skipped too, so
        // onVersionChecked is not called.
        if (notices.getLength() == 0) {
            nl = null;   // noti_info의 엘리먼트가 없음
        } else {
            // 운영체제 버전 판단
            Node osver_node = doc.getElementsByTagName("osver_min").item(0);
            boolean osver_enabled = true;
            // An empty osver_min means no minimum; for example, osver_min 26 on SDK 24 drops all
            // notices and posts a toast through handler.
            if (osver_node.getTextContent().length() != 0) {
                int ver = Integer.parseInt(osver_node.getTextContent());
                if (Build.VERSION.SDK_INT < ver) {
                    // 운영체제 버전이 맞지 않는 경우
                    osver_enabled = false;
                }
            }

            if (!osver_enabled) {
                // 운영체제 버전이 맞지 않는 경우, 경고 메세지를 띄운다.
                handler.post(() -> Toast.makeText(context, "최신버전의 운영체제를 사용하셔야 모든 기능을 사용하실 수 있습니다.", Toast.LENGTH_LONG).show());
                nl = null;

            } else {
                // 운영체제 버전이 맞는 경우, 거르기 실행
                int verCode = 0;
                int remoteCode = 0;
                try {
                    // 앱 버전 처리하는 부분
                    String app_version;
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    verCode = info.versionCode;
                    app_version = info.versionName;

                    Node ver = doc.getElementsByTagName("appver").item(0);
                    String remoteVer = ver.getTextContent();

                    // A dotted remote version is compared with versionName through Version, a
                    // plain number with versionCode. For example, local 1.2.9 against remote
                    // 1.10.0 compares 2 < 10 and needs an update. A versionName that is not dotted
                    // digits throws and lands in the catch.
                    if (remoteVer.contains(".")) {
                        // 버전 코드가 새로운 방식이므로 x.x.x 형태로 받아오는 경우!
                        Version lver = new Version(app_version);
                        Version rver = new Version(remoteVer);

                        int comp = lver.compareTo(rver);
                        // Version.compareTo returns exactly -1, 0 or 1, so -1 here means the
                        // installed version is lower.
                        if (comp == -1) {
                            // 버전이 낮을 경우.
                            updateNeeded = true;
                            listener.onVersionChecked(true, remoteVer);
                        } else {
                            updateNeeded = false;
                            listener.onVersionChecked(false, remoteVer);
                        }
                    } else {
                        remoteCode = Integer.parseInt(remoteVer);
                        if (verCode < remoteCode) {
                            updateNeeded = true;
                            listener.onVersionChecked(true, remoteVer);
                        } else {
                            updateNeeded = false;
                            listener.onVersionChecked(false, remoteVer);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a failure, remoteCode is still 0 unless the plain-number parse had
                    // already run, so a failed dotted comparison or a failed package lookup yields
                    // false.
                    updateNeeded = verCode < remoteCode;

                }
                // 버전 처리

                // updateNeeded selects which notice set is used.
                if (!updateNeeded) {
                    // With no update needed, every noti_info element is a candidate except those
                    // whose first noticeid is 0005 or 0006.
                    for (int i = 0; i < notices.getLength(); ++i) {
                        Element notice = (Element)notices.item(i);
                        String noticeId = notice.getElementsByTagName("noticeid").item(0).getTextContent();
                        if (noticeId.equals("0005") || noticeId.equals("0006")) {
                            continue;
                        } else {
                            nl.add(notice);
                        }

                    }
                } else {
                    // With an update needed, only the notice children of the first noti_info are
                    // candidates, and empty IDs are skipped.
                    Element eNotices = (Element) notices.item(0);
                    NodeList eNoticeList = eNotices.getElementsByTagName("notice");
                    for (int i = 0; i < eNoticeList.getLength(); ++i) {
                        Element notice = (Element)eNoticeList.item(i);
                        String noticeId = notice.getElementsByTagName("noticeid").item(0).getTextContent();

                        if ( noticeId.equals("") ) {
                            continue;
                        } else {
                            nl.add(notice);
                        }
                    }

                }
                // An empty candidate list becomes null so the priority selection is skipped.
                if (nl.size() == 0) nl = null;
            }
        }

        ArrayList<Node> al = new ArrayList<>();
        // 공지사항 처리
        if (nl != null) {
            // The outer loop stops at the first priority ID that has a match, so al ends with at
            // most one notice; IDs not in noticeOrder are never chosen.
            for ( String pivot : noticeOrder ) {
                Node targetNode = null;
                for (int i = 0; i < nl.size(); ++i) {
                    String noticeId = ((Element)nl.get(i)).getElementsByTagName("noticeid").item(0).getTextContent();
                    if ( TextUtils.isEmpty(noticeId) ) continue;
                    if ( noticeId.equals(pivot)) {
                        targetNode = nl.get(i);
                        break;
                    }
                }
                if ( targetNode != null ) {
                    al.add(targetNode);
                    break;
                }
            }
        }
        if ( al.isEmpty() ) al = null;

        if ( al != null ) {
            ArrayList<String> messages = new ArrayList<>();

            // messages is laid out as [noticeId, message], the order splitNotice reads.
            Element eNoticeId = (Element) al.get(0);
            NodeList nlNoticeId = eNoticeId.getElementsByTagName("noticeid");
            NodeList nlMsg = eNoticeId.getElementsByTagName("message");

            String noticeId = nlNoticeId.item(0).getTextContent();
            String message = nlMsg.item(0).getTextContent();
            messages.add(0, noticeId);
            messages.add(1, message);
            sendResult(messages, 0);    // 0은 공지사항 처리
        }

        // 스토어 업데이트
        NodeList updateNodeDB = doc.getElementsByTagName("source_db");
        Node verNodeDB = doc.getElementsByTagName("version").item(0);
        // Sent only when source_db exists and the document's first version element is non-empty;
        // the values themselves come from inside the first source_db.
        if (updateNodeDB.getLength() == 0 || verNodeDB.getTextContent().length() == 0)
            updateNodeDB = null;


        if (updateNodeDB != null) {
            ArrayList<String> updateInfo = new ArrayList<>();
            Element updateElement = (Element) updateNodeDB.item(0);

            NodeList nlVersion = updateElement.getElementsByTagName("version");
            NodeList nlUrl = updateElement.getElementsByTagName("url");
            String version = nlVersion.item(0).getTextContent();
            String url = nlUrl.item(0).getTextContent();

            // updateInfo is laid out as [version, url] for showUpdateInfo.
            updateInfo.add(0, version);
            updateInfo.add(1, url);
            sendResult(updateInfo, 1);
        }
        // 스토어 업데이트

        // 배너 업데이트
        NodeList bannerNodes = doc.getElementsByTagName("banner");
        NodeList bannerNlId = doc.getElementsByTagName("bannerid");
        // Banners are shown only when the document's first bannerid anywhere is non-empty.
        if (bannerNodes.getLength() == 0 || bannerNlId.item(0).getTextContent().length() == 0)
            bannerNodes = null;

        if ( bannerNodes != null ) {
            try {
                // The field is set before code 2 is sent so the handler reads these nodes; the
                // sleep matches sendResult's pacing.
                this.bannerNodes = bannerNodes;
                handler.sendEmptyMessage(2);
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 배너 업데이트
        sendResult(null, 3);

    }

    // UI에 결과전송
    public final void sendResult(ArrayList<String> list, int type) {
        try {
            if (type == 0) {
                noticeMessages = list;
                handler.sendEmptyMessage(0);

            } else if (type == 1) {
                updateInfo = list;
                handler.sendEmptyMessage(1);

            } else if ( type == 3 ) {
                handler.sendEmptyMessage(3);
            }
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps message codes to listener callbacks on the handler's thread, reading the fields that
     * parseDocument set just before sending.
     */
    public class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // 공지사항 처리
                    listener.showNotice(splitNotice(noticeMessages));
                    break;

                case 1:
                    listener.showUpdateInfo(updateInfo);
                    break;

                case 2:
                    listener.showBanners(bannerNodes);
                    break;

                case 3:
                    listener.onCheckFinished();
            }

        }

        // 들어온 공지사항 디테일한 정보 해석하는 곳
        private HashMap<String, String> splitNotice(ArrayList<String> list) {
            HashMap<String, String> responseMessages = new HashMap<>();
            int id = Integer.parseInt(list.get(0));
            String message = list.get(1);
            String posiBtn = "확인";      // 확인 or ""
            String negaBtn = "";        // 확인, 취소 or ""
            String posiAction = "store";
            String negaAction = "next";

            // IDs 3 and 4 show only a negative 확인 that finishes; 5 shows 확인 going to store and 취소
            // going to next; 6 shows only 확인 going to store; any other ID, such as 2, shows only
            // 확인 going to next.
            switch (id) {
                case 3:
                case 4:
                    posiBtn = "";
                    negaBtn = "확인";
                    posiAction = "";
                    negaAction = "finish";
                    break;

                case 5: // 무시와 다음을 모두 보여줌
                    negaBtn = "취소";
                    break;

                case 6:
                    negaBtn = "";
                    posiAction = "store";
                    negaAction = "";
                    break;

                default:
                    negaBtn = "";
                    posiAction = "next";
                    negaAction = "";
                    break;

            }

            responseMessages.put("noticeMsg", message);
            responseMessages.put("posiBtn", posiBtn);
            responseMessages.put("negaBtn", negaBtn);
            responseMessages.put("posiAction", posiAction);
            responseMessages.put("negaAction", negaAction);

            return responseMessages;
        }

    }
    /**
     * Dotted numeric version compared part by part as integers, with missing parts counted as
     * zero, so 1.2 and 1.2.0 compare equal.
     */
    public class Version implements Comparable<Version> {
        public String version;

        // 생성자
        public Version(String version) {
            if (version == null)
                throw new IllegalArgumentException("Version can not be null");

            // Accepts only digits separated by single dots, such as 1.10.3; a form like 1.0-beta
            // throws IllegalArgumentException.
            if (!version.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format");
            this.version = version;
        }

        @Override public int compareTo(Version that) {
            if (that == null)
                return 1;
            String[] thisParts = this.version.split("\\.");
            String[] thatParts = that.version.split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);
            for (int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ?
                        Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ?
                        Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart)
                    return -1;
                if (thisPart > thatPart)
                    return 1;
            }
            return 0;
        }

        /**
         * Equality goes through compareTo, so 1.0 equals 1.0.0 even though the strings differ.
         */
        @Override public boolean equals(Object that) {
            if (this == that)
                return true;
            if (that == null)
                return false;
            if (this.getClass() != that.getClass())
                return false;
            return this.compareTo((Version) that) == 0;
        }

    }
}
