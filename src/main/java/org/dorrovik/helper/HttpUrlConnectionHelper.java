/*
 * Builds multipart/form-data POST bodies by hand on an HttpURLConnection. Both upload methods open
 * the connection through openMultipart, write their own parts, then call finish, which appends the
 * comment and lang fields and the closing boundary and closes the stream. The caller then reads
 * the status and body through getResponseString on the returned connection. All parts of every
 * request share the one BOUNDARY, and the connection is never disconnected here.
 */
package org.dorrovik.helper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends the uploads as multipart/form-data POST requests.
 */
public class HttpUrlConnectionHelper
{
	/**
	 * Fixed once, from the clock, when the class loads, so every request in one process uses the
	 * same boundary.
	 */
	private static final String BOUNDARY = "----DorroVikBoundary" + System.currentTimeMillis();

	/**
	 * Uploads a screenshot as the file part "file", with the fields "comment" and "lang".
	 * @return the connection with the request sent, or null when the file can't be read
	 */
	public static HttpURLConnection uploadFileToDorroVik( String url, String fileUri, String comment, String langCode ) throws IOException
	{
		// fileUri is treated as a plain file system path, not parsed as a URI.
		File file = new File( fileUri );
		// Directories, missing files and unreadable files give null before any connection is
		// opened.
		if( !file.isFile() || !file.canRead() )
			return null;

		HttpURLConnection conn = openMultipart( url );
		// getOutputStream on a doOutput connection connects if needed, so from here on the request
		// is under way.
		DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
		// Guessed from the file name's extension: for example, a name ending in .png gives
		// image/png, and an unknown extension gives null, which falls back to
		// application/octet-stream.
		String type = URLConnection.guessContentTypeFromName( file.getName() );
		startPart( out, "name=\"file\"; filename=\"" + file.getName() + "\"", type != null ? type : "application/octet-stream" );
		InputStream in = new FileInputStream( file );
		try
		{
			copy( in, out );
		}
		finally
		{
			// Closes only the file; out stays open for the remaining fields, and finish closes it.
			in.close();
		}
		// Each part's data must end with CRLF before the next boundary line.
		out.writeBytes( "\r\n" );
		finish( out, comment, langCode );
		return conn;
	}

	/**
	 * Uploads pasted stats as the field "data", with the fields "comment" and "lang".
	 * @return the connection with the request sent
	 */
	public static HttpURLConnection uploadPasteToDorroVik( String url, String pasteData, String comment, String langCode ) throws IOException
	{
		HttpURLConnection conn = openMultipart( url );
		DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
		writeField( out, "data", pasteData );
		finish( out, comment, langCode );
		return conn;
	}

	/**
	 * Reads the answer's body, from the error stream for an error status.
	 */
	public static String getResponseString( HttpURLConnection conn ) throws IOException
	{
		// A status of 400 or more reads the error stream, because getInputStream throws an
		// IOException for such statuses; getResponseCode sends the request first if it has not
		// been sent.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		// getErrorStream can be null, for example when the server sent no body; that case gives an
		// empty string.
		if( in == null )
			return "";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try
		{
			copy( in, body );
		}
		finally
		{
			in.close();
		}
		// Always decoded as UTF-8, whatever charset the response declares.
		return body.toString( "UTF-8" );
	}

	private static HttpURLConnection openMultipart( String url ) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)new URL( url ).openConnection();
		// Needed for getOutputStream to be allowed.
		conn.setDoOutput( true );
		conn.setUseCaches( false );
		conn.setRequestMethod( "POST" );
		conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + BOUNDARY );
		return conn;
	}

	private static void startPart( DataOutputStream out, String disposition, String type ) throws IOException
	{
		// Writes the boundary line, the disposition, the content type and the blank line that
		// separates a part's headers from its data. writeBytes keeps only the low eight bits of
		// each char.
		out.writeBytes( "--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\nContent-Type: " + type + "\r\n\r\n" );
	}

	private static void writeField( DataOutputStream out, String name, String value ) throws IOException
	{
		startPart( out, "name=\"" + name + "\"", "text/plain; charset=UTF-8" );
		// Values go out as UTF-8 bytes rather than through writeBytes, so non-ASCII comments keep
		// their characters; null is sent as an empty value.
		out.write( (value != null ? value : "").getBytes( "UTF-8" ) );
		out.writeBytes( "\r\n" );
	}

	private static void finish( DataOutputStream out, String comment, String langCode ) throws IOException
	{
		writeField( out, "comment", comment );
		writeField( out, "lang", langCode );
		// The closing delimiter with two trailing dashes ends the body. Closing out right after it
		// means finish must be the last write on the request.
		out.writeBytes( "--" + BOUNDARY + "--\r\n" );
		out.flush();
		out.close();
	}

	private static void copy( InputStream in, OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		// Reads until read returns -1, at end of stream, writing only the n bytes each read
		// filled.
		while( (n = in.read( buffer )) != -1 )
			out.write( buffer, 0, n );
	}
}
