/*
 * Starts an embedded Tomcat on a free port serving the example webapp, fetches the page once with
 * url and text query parameters, and stops the server before any assertion runs. The checks cover
 * both the script link and the plain href link, with and without a tag body.
 */
package com.cj.audio;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Test;

/**
 *  Renders the example page src/main/webapp/index.jsp in an embedded Tomcat, which finds the tag
 *  through META-INF/audio.tld in target/classes.
 */
public class HtmlAudioTagTest
{

	@Test
	public void examplePageWritesEncodedUrlAndBodyAndEmptyTextWithoutBody() throws Exception
	{
		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 lets the OS pick a free port, which is read back from the connector once the
		// server has started.
		tomcat.setPort(0);
		final Connector connector = tomcat.getConnector();
		// Scanning all directories lets Tomcat find the TLD in the target/classes directory, not
		// only inside jars.
		final Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
		tomcat.start();
		final String page;
		try
		{
			final String query = "?url=" + URLEncoder.encode("a b/\u00e9\uD83D\uDE00'&x", "UTF-8")
				+ "&text=" + URLEncoder.encode("  say \"hi\"\n<b>x</b> ", "UTF-8");
			final URL url = new URL("http://localhost:" + connector.getLocalPort() + "/" + query);
			try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8"))
			{
				// The delimiter "\\A" makes next() return the whole response as one token.
				page = scanner.useDelimiter("\\A").next();
			}
		}
		finally
		{
			// Stopping in finally frees the port and threads even if the request fails.
			tomcat.stop();
			tomcat.destroy();
		}

		// Space becomes %20, é and the emoji become UTF-8 percent-escapes, the apostrophe becomes
		// %27 and the ampersand becomes &amp;.
		final String encodedUrl = "a%20b/%C3%A9%F0%9F%98%80%27&amp;x";
		final String encodedBody = "say \\\"hi\\\"\\n\\u003cb>x\\u003c/b>";
		assertTrue(page, page.contains("Audio('" + encodedUrl + "');myAudioObj.play();return false;\\\">" + encodedBody + "</a>"));
		assertTrue(page, page.contains("<a href='" + encodedUrl + "'>" + encodedBody + "</a>"));
		// The tag with no body never runs doAfterBody, so its link text is empty.
		assertTrue(page, page.contains("Audio('beep.wav');myAudioObj.play();return false;\\\"></a>"));
		assertTrue(page, page.contains("<a href='beep.wav'></a>"));
	}
}
