/*
 * Integration tests that sign a guestbook servlet on localhost:8080 by GET query or POST form body
 * and inspect the HTML page it returns. They check that entries appear in insertion order with
 * HTML-escaped fields, and that an overlong name reports an insert error but still renders earlier
 * rows and closes the page. They also check that requests leave no extra database connections
 * open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

public class GuestbookIT {
    /**
     * Suffixing names with this per-run value keeps rows left from earlier runs from matching the
     * page checks.
     */
    private static final String RUN = Long.toString(System.nanoTime());

    private static String sign(String name, String address, boolean post) throws Exception {
        String query = "name=" + URLEncoder.encode(name, "UTF-8") + "&address=" + URLEncoder.encode(address, "UTF-8");
        String url = "http://localhost:8080/guestbook/guestbook";
        // For GET the encoded query rides on the URL. For POST it is written as the body, since
        // setDoOutput makes HttpURLConnection send a form-encoded POST.
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        if (post) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an HTTP error status, so a failed request fails the test.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getAndPostAreListedInOrderAndEscaped() throws Exception {
        sign("get" + RUN, "Street 1", false);
        String page = sign("post" + RUN, "<a & \"b\" 'c'>", true);
        // Rows end in CRLF, and post > get requires the POSTed row to follow the GET row.
        int get = page.indexOf("<TD>get" + RUN + "\r\n<TD>Street 1\r\n");
        int post = page.indexOf("<TD>post" + RUN + "\r\n<TD>&lt;a &amp; &quot;b&quot; &#39;c&#39;&gt;\r\n");
        assertTrue(page, get >= 0 && post > get);
    }

    @Test
    public void tooLongNameIsReportedAndEarlierRowsStillListed() throws Exception {
        sign("early" + RUN, "here", false);
        // The 100 extra characters are meant to make the insert fail.
        String page = sign("long" + RUN + "x".repeat(100), "there", false);
        assertTrue(page, page.contains("Error in insert"));
        assertTrue(page, page.contains("<TD>early" + RUN + "\r\n"));
        assertTrue(page, !page.contains("long" + RUN));
        // The error must not cut the page short.
        assertTrue(page, page.endsWith("</TABLE>\r\n</BODY></HTML>\r\n"));
    }

    private static int openConnections(Connection db, String user) throws Exception {
        PreparedStatement count = db.prepareStatement("select count(*) from information_schema.processlist where user = ?");
        count.setString(1, user);
        try (ResultSet rs = count.executeQuery()) {
            // count(*) always yields one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void requestsCloseTheirDatabaseConnection() throws Exception {
        // The file's lines are URL, user and password, in that order.
        List<String> login = Files.readAllLines(Paths.get("src/main/webapp/usr/inloggen.txt"));
        try (Connection db = DriverManager.getConnection(login.get(0), login.get(1), login.get(2))) {
            // This test's own connection is counted both times, so equal counts mean the requests
            // left none open.
            int before = openConnections(db, login.get(1));
            sign("closed" + RUN, "here", false);
            sign("closed" + RUN, "here", true);
            assertEquals(before, openConnections(db, login.get(1)));
        }
    }
}
