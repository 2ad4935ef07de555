package org.dorrovik.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorrovik.R;

/**
 * Class for complex Clipboard handling
 * Implemented as Singleton.
 */
public class ClipBoardHelper
{
	Pattern pattern;
	/**
	 * Both fields stay null until isRelevantClip finds a text clip, then hold that clip's state
	 * for getMatcher, getPasteData and showDialog.
	 */
	Matcher matcher;
	String pasteData;
	static ClipBoardHelper _instance;

	/**
	 * ClipBoardHelper Getter
	 * @return ClipBoardHelper instance
	 */
	public static ClipBoardHelper getInstance()
	{
		if( _instance == null )
			_instance = new ClipBoardHelper();
		return _instance;
	}

	/**
	 * Initializes the ClipBoardHelper with the RegEx used to check for relevant Clipboard data
	 */
	private ClipBoardHelper()
	{
		/** Setup regex pattern */
		pattern = Pattern.compile( "^Time Span\\tAgent Name.+^(.+?)\\t(.+?)\\t(.+?)\\t(.+?)\\t(.+?)\\t", Pattern.MULTILINE | Pattern.DOTALL );
	}

	/**
	 * Checks for relevant data in the clipboard. To be sure to return the correct state, call this method Initially!
	 * @param ctx the current Context for retrieving the ClipboardManager from the SystemService
	 * @return boolean value with the result if relevant data has been found
	 */
	public boolean isRelevantClip( Context ctx )
	{
		ClipboardManager clipBoard = (ClipboardManager)ctx.getSystemService( Context.CLIPBOARD_SERVICE );

		// Only plain text or HTML clips are considered.
		if( clipBoard.hasPrimaryClip() && (clipBoard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN ) ||
				clipBoard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_HTML )) )
		{
			// Only the first item of a multi-item clip is checked.
			ClipData.Item item = clipBoard.getPrimaryClip().getItemAt( 0 );

			// Gets the clipboard as text.
			pasteData = item.coerceToText( ctx ).toString();

			// With no text clip this is skipped, leaving the previous matcher in place.
			matcher = pattern.matcher( pasteData );
			// lookingAt requires the header to start the text; the greedy DOTALL .+ then
			// backtracks to the last line holding five tab-terminated fields, so the groups come
			// from that row.
			if( matcher.lookingAt() )
				return true;
		}

		return false;
	}

	/**
	 * Getter for the Matcher
	 *
	 * @return the Matcher instance
	 */
	public Matcher getMatcher()
	{
		return matcher;
	}

	/**
	 * Returns the String which was found in the clipboard
	 * @return a string with the clipboard text
	 */
	public String getPasteData()
	{
		return pasteData;
	}

	/**
	 * Shows the Dialog which will ask the user if he wants to import the clipboard data into the app.
	 * @param ctx the current Context
	 * @param yesClick the Handler for the positive button
	 * @param commentClick the Handler for the neutral button
	 */
	public void showDialog( Context ctx, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener commentClick )
	{
		AlertDialog.Builder bld = new AlertDialog.Builder( ctx );
		bld.setTitle( R.string.paste_found_title );

		// Must follow a true isRelevantClip, otherwise group() throws IllegalStateException. For a
		// row "A\tB\tC\tD\tE\t" the arguments are B, A and "D E".
		String text = String.format( ctx.getResources().getString( R.string.paste_found ), matcher.group( 2 ), matcher.group( 1 ), matcher.group( 4 ) + " " + matcher.group( 5 ) );
		bld.setMessage( text );

		bld.setPositiveButton( R.string.paste_yes, yesClick );
		bld.setNegativeButton( R.string.paste_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialogInterface, int i )
		    {
			    // Declining only shows a toast; the clipboard keeps its content.
			    Toast.makeText( ctx, "Nevermind!", Toast.LENGTH_LONG ).show();
		    }
		} );
		bld.setNeutralButton( R.string.paste_yes_comment, commentClick );

		AlertDialog alert = bld.create();
		alert.show();
	}

	/**
	 * Replaces the clipboard content with an empty text clip
	 * @param ctx the current Context
	 */
	public void clearClipboard( Context ctx )
	{
		ClipboardManager clipBoard = (ClipboardManager)ctx.getSystemService( Context.CLIPBOARD_SERVICE );
		// An empty text clip cannot match the header, so isRelevantClip then returns false.
		ClipData clip = ClipData.newPlainText( "", "" );
		clipBoard.setPrimaryClip( clip );
	}
}
