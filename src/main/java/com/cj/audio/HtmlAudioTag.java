/*
 * Renders a JSP tag as an inline script that, in the browser, writes a link around the tag's body
 * pointing at the url attribute. doAfterBody captures and clears the evaluated body. doEndTag then
 * encodes the url and escapes the body, writes the script and clears both fields, which release
 * also clears.
 */
package com.cj.audio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *  HTML audio tag that writes a script to the client which plays the given
 *  url through an HTML5 Audio object when supported, and otherwise falls
 *  back to a plain link to the url.
 * <p>
 *
 *  <pre>
 * &lt;zds:audio url="..."&gt;
 * body
 * &lt;/zds:audio&gt;
 * </pre>
 */


public class HtmlAudioTag extends BodyTagSupport
{

	private String              url = null;

	/**
	 * Stays null when the body is never evaluated, which doEndTag treats as empty text.
	 */
	private String            sBody = null;

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public void setUrl(final String url)
	{
		this.url = url;
	}


	public String getUrl()
	{
		return url;
	}


	/**
	 * Takes the buffered body once and clears it so it is not also copied to the page; SKIP_BODY
	 * stops further body passes.
	 */
	@Override
  public int doAfterBody() throws JspException
	{
		final BodyContent bc = getBodyContent();
		if (bc == null)
			this.sBody = "";
		else
		{
			this.sBody = bc.getString();
			if (this.sBody == null)
				this.sBody = "";
			bc.clearBody();
		}

		return SKIP_BODY;
	}



	@Override
  public int doEndTag() throws JspException
	{
		if (this.sBody == null)
			this.sBody = "";
		else
			this.sBody = this.sBody.trim();

		final StringBuilder sb = new StringBuilder();
		final String encodedUrl = encodeUrl(this.url);
		final String encodedBody = escapeJsString(this.sBody);

		sb.append("<script type='text/javascript'>");
		sb.append("(function(){");
		sb.append("try {");
		// Variables declared with var are hoisted to function scope, so the catch block can still
		// assign them when the Audio constructor throws.
		sb.append("var myAudioObj = new Audio('');");
		sb.append("var audioObjSupport = !!(myAudioObj.canPlayType);");
		sb.append("var basicAudioSupport = !!(audioObjSupport ? myAudioObj.play : false);");
		sb.append("} catch (e) {");
		sb.append("audioObjSupport = false;");
		sb.append("basicAudioSupport = false; ");
		sb.append("};");
		sb.append("if(audioObjSupport && basicAudioSupport)");
		// The url sits in a JS single-quoted string, inside a double-quoted onClick attribute,
		// inside this double-quoted JS literal, which is why encodeUrl percent-encodes both quote
		// kinds and the backslash.
		sb.append("document.write(\"<a href='javascript:void(0)' onClick=\\\"myAudioObj=new Audio('");
		sb.append(encodedUrl);
		sb.append("');myAudioObj.play();return false;\\\">");
		sb.append(encodedBody);
		sb.append("</a>\");");
		sb.append(" else ");
		sb.append("document.write(\"<a href='");
		sb.append(encodedUrl);
		sb.append("'>");
		sb.append(encodedBody);
		sb.append("</a>\");");
		sb.append("})();");
		sb.append("</script>");


		final JspWriter out = this.pageContext.getOut();
		try
		{
			out.write(sb.toString());
		}
		catch (final IOException e)
		{
			throw new JspException("IO Error: " + e.getMessage());
		}

		dropData();

		return EVAL_PAGE;
	}


	@Override
  public void release()
	{
		dropData();
	}


	private void dropData()
	{
		this.url = null;
		this.sBody = null;
	}


	/**
	 * Escapes the url for the quoted href and onClick contexts: each UTF-8 byte of a control,
	 * space, non-ASCII, quote, angle bracket, backslash or backtick becomes %XX, so "é" gives
	 * "%C3%A9", and '&' becomes "&amp;".
	 */
	private static String encodeUrl(final String value)
	{
		if (value == null)
			return null;
		final StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length())
		{
			// codePointAt with charCount keeps a surrogate pair together, so a character outside
			// the BMP encodes as its four UTF-8 bytes.
			final int cp = value.codePointAt(i);
			final int n = Character.charCount(cp);
			if (cp == '&')
				sb.append("&amp;");
			else if (cp <= 0x20 || cp >= 0x7f || cp == '\'' || cp == '"' || cp == '<' || cp == '>' || cp == '\\' || cp == '`')
			{
				// Bytes are signed, so 0xC3 is -61; (b >> 4) & 0xF yields 0xC and b & 0xF yields
				// 3, giving "%C3".
				for (final byte b : value.substring(i, i + n).getBytes(StandardCharsets.UTF_8))
					sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
			}
			else
				sb.append((char) cp);
			i += n;
		}
		return sb.toString();
	}


	private static String escapeJsString(final String value)
	{
		if (value == null)
			return null;
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
