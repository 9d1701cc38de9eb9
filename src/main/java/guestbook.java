/*
 * Serves a guestbook page. Each GET or POST stores the request's name and address parameters as a
 * row in the guestbook table, then lists every stored row as an HTML table. The database URL,
 * account and password are read from a resource file on every request. Each stage (driver load,
 * file read, insert, query) reports its failure into the page and lets the request carry on, so a
 * failed insert still shows the existing rows.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class guestbook extends HttpServlet implements Servlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String name    = request.getParameter("name");
        String address = request.getParameter("address");

        response.setContentType("text/html");
        ServletOutputStream out = response.getOutputStream();
        out.println("<HTML>"
            + "<HEAD><TITLE>Guestbook</TITLE></HEAD>");
        out.println("<BODY><H2>guestbook</H2>");
        out.println("<P>Java Servlet using JDBC. The servlet will include " +
          "name and address in guestbook and return all current persons in"+
          " guestbook</P>");
        try {
            // Loading the driver class lets DriverManager find it; if loading fails, only a
            // message is printed.
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (Exception e) {
            out.println("write to log: Cannot find Oracle driver (file: classes12.zip missing?)");
        }

        // These empty defaults stay in place if the file cannot be read, and the connection
        // attempt below still runs with them.
        String database = "";
        String account  = "";
        String password = "";

        // inloggen.txt holds the database URL, account and password on separate lines
        try (
            BufferedReader in = new BufferedReader(
                  new InputStreamReader(getServletContext().getResourceAsStream("usr/inloggen.txt")));
        ) {
              database = in.readLine();
              account  = in.readLine();
              password = in.readLine();
            } catch (Exception e) {
                out.println ("guestbook: cannot read inloggen.txt");
            }

            try (
              Connection conn = DriverManager.getConnection(database, account, password);
              Statement stmt = conn.createStatement();
            ) {
              // The insert has its own try so that an insert error is printed and the listing
              // below still runs.
              try (
                PreparedStatement insert = conn.prepareStatement("insert into guestbook values (?, ?)");
              ) {
                // Missing request parameters arrive as null and are bound as such.
                insert.setString(1, name);
                insert.setString(2, address);
                insert.executeUpdate();
              }
              catch (SQLException e) {
                out.println ("writetolog: Error in insert " + e + "<BR>");
              }

              ResultSet rset = stmt.executeQuery("select * from guestbook");
              out.println("<TABLE BORDER CELLSPACING=3 CELLPADDING=3>");
              while(rset.next()) {
                out.println("<TR>");
                // Only the first two columns are shown, in table order, which the insert fills
                // with name then address.
                for (int i=1; i<=2; i++)
                  out.println("<TD>" + escapeHtml(rset.getString(i)));
              }
            }
            catch (SQLException e) {
              out.println ("writetolog: SQLException " + e + "<BR>");
            }
            // The closing tags come after the catch, so the page is still closed when the query
            // fails.
            out.println("</TABLE>");
            out.println("</BODY></HTML>");
          }

          // Escapes stored guestbook values before they are written into the HTML page
          private static String escapeHtml(String value) {
            // String.valueOf turns a null column into the text "null". The ampersand is replaced
            // first so the entities added by the later replaces are not escaped again; for
            // example, <a> becomes &lt;a&gt;.
            return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
          }

          protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // POST is handled exactly like GET.
            doGet(request, response);
          }
}
