/*
 * Fetches and posts online scores with HTTP GET. request reads the whole reply and returns its
 * trimmed non-empty lines. loadScores splits each line at its first space into the parallel scores
 * and names arrays, and submitScore keeps the first two lines as responseTitle and responseText.
 * Each call overwrites these public fields, and a failed request leaves them as they were.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;

/**
 * Client of the online score service. A table is one entry per line, "score name", best first; a
 * submission is answered with a title line and a text line.
 */
public final class ScoreClient extends Form {
	public String[] names;
	public int[] scores;
	public String responseTitle;
	public String responseText;

	public ScoreClient() {
		super( "Scores" );
	}

	public final void loadScores( String url, String gameId ) throws Exception {
		String[] lines = request( url + "?game=" + gameId );
		names = new String[ lines.length ];
		scores = new int[ lines.length ];
		for ( int i = 0; i < lines.length; i++ ) {
			int space = lines[ i ].indexOf( ' ' );
			// Example: "999999 Player" has its space at 6, giving score 999999 and name "Player";
			// a name may hold further spaces. A line with no space makes substring(0, -1) throw,
			// leaving the new arrays partly filled.
			scores[ i ] = Integer.parseInt( lines[ i ].substring( 0, space ) );
			names[ i ] = lines[ i ].substring( space + 1 );
		}
	}

	public final void submitScore( String url, String gameId, int score ) throws Exception {
		String[] lines = request( url + "?game=" + gameId + "&score=" + score );
		// Missing lines become empty strings.
		responseTitle = lines.length > 0 ? lines[ 0 ] : "";
		responseText = lines.length > 1 ? lines[ 1 ] : "";
	}

	/**
	 * Returns the answer's non-empty lines. Any failure throws with a message that says what went
	 * wrong.
	 */
	private static String[] request( String url ) throws Exception {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open( url );
			if ( connection.getResponseCode() != HttpConnection.HTTP_OK ) {
				// Example: a 404 reply becomes "The score server can't be reached: it answered
				// 404." once the catch below wraps it.
				throw new Exception( "it answered " + connection.getResponseCode() + "." );
			}
			in = connection.openInputStream();
			StringBuffer answer = new StringBuffer();
			int c;
			while ( ( c = in.read() ) != -1 ) {
				answer.append( (char) c );
			}
			// Each kept line holds at least one character, so the character count bounds the
			// number of lines; an empty reply gives an empty result.
			String[] lines = new String[ answer.length() ];
			int count = 0;
			int start = 0;
			// Running to length inclusive flushes a last line that has no trailing newline; trim
			// also drops the '\r' of CRLF endings, and blank lines are skipped.
			for ( int i = 0; i <= answer.length(); i++ ) {
				if ( i == answer.length() || answer.charAt( i ) == '\n' ) {
					String line = answer.toString().substring( start, i ).trim();
					if ( line.length() > 0 ) {
						lines[ count++ ] = line;
					}
					start = i + 1;
				}
			}
			String[] result = new String[ count ];
			System.arraycopy( lines, 0, result, 0, count );
			return result;
		} catch ( Exception e ) {
			throw new Exception( "The score server can't be reached: " + e.getMessage() );
		} finally {
			// in or connection is still null when the failure came earlier; that
			// NullPointerException and any close failure are swallowed.
			try {
				in.close();
			} catch ( Exception e ) {
			}
			try {
				connection.close();
			} catch ( Exception e ) {
			}
		}
	}
}
