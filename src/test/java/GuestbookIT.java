import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GuestbookIT {
    private static final String RUN = Long.toString(System.nanoTime());

    private static String sign(String name, String address, boolean post) throws Exception {
        String query = "name=" + URLEncoder.encode(name, "UTF-8") + "&address=" + URLEncoder.encode(address, "UTF-8");
        String url = "http://localhost:8080/guestbook/guestbook";
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        if (post) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getAndPostAreListedInOrderAndEscaped() throws Exception {
        sign("get" + RUN, "Street 1", false);
        String page = sign("post" + RUN, "<a & \"b\" 'c'>", true);
        int get = page.indexOf("<TD>get" + RUN + "\r\n<TD>Street 1\r\n");
        int post = page.indexOf("<TD>post" + RUN + "\r\n<TD>&lt;a &amp; &quot;b&quot; &#39;c&#39;&gt;\r\n");
        assertTrue(page, get >= 0 && post > get);
    }

    @Test
    public void tooLongNameIsReportedAndEarlierRowsStillListed() throws Exception {
        sign("early" + RUN, "here", false);
        String page = sign("long" + RUN + "x".repeat(100), "there", false);
        assertTrue(page, page.contains("Error in insert"));
        assertTrue(page, page.contains("<TD>early" + RUN + "\r\n"));
        assertTrue(page, !page.contains("long" + RUN));
        assertTrue(page, page.endsWith("</TABLE>\r\n</BODY></HTML>\r\n"));
    }
}
