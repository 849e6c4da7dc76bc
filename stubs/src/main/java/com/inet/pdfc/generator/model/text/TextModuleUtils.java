// Stand-in for the comparison host: splitting of text into words
package com.inet.pdfc.generator.model.text;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.TextElement;

import java.text.BreakIterator;
import java.util.List;

/**
 * Helpers to split text elements into words.
 */
public class TextModuleUtils {

    /** State of the text style while converting; this stand-in keeps none. */
    public static class StyleState {
    }

    /** @return whether c is white space, non-breaking spaces included */
    public static boolean isWhitespace( char c ) {
        return Character.isWhitespace( c ) || Character.isSpaceChar( c );
    }

    /**
     * Splits each text element of in, from index start on, into word elements appended to out;
     * white space is dropped, other elements are appended unchanged. The words of a text get the
     * descendant ids of its id.
     *
     * @param state the style state, not used here
     * @param context not used here
     * @param useWordBreakIterator true to split with a word BreakIterator, false to split at white
     *            space only
     */
    public static void convertText( int start, List<DrawableElement> in, List<DrawableElement> out, StyleState state, Object context,
                                    boolean useWordBreakIterator ) {
        for( int i = start; i < in.size(); i++ ) {
            DrawableElement element = in.get( i );
            if( !(element instanceof TextElement) ) {
                out.add( element );
                continue;
            }
            TextElement text = (TextElement)element;
            String s = text.getText();
            BreakIterator words = null;
            if( useWordBreakIterator ) {
                words = BreakIterator.getWordInstance();
                words.setText( s );
            }
            ElementID id = text.getElementID().getDescendant();
            for( int from = 0, to; from < s.length(); from = to ) {
                to = words != null ? words.following( from ) : endOfRun( s, from );
                if( !isWhitespace( s.charAt( from ) ) ) {
                    out.add( new WordElement( text, from, to, id ) );
                    id = id.getNext();
                }
            }
        }
    }

    /** @return the end of the run of white space or of other characters that starts at from */
    private static int endOfRun( String s, int from ) {
        boolean ws = isWhitespace( s.charAt( from ) );
        int i = from + 1;
        while( i < s.length() && isWhitespace( s.charAt( i ) ) == ws ) {
            i++;
        }
        return i;
    }
}
