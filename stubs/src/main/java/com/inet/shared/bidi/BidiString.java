// Stand-in for the comparison host: direction classes of characters
package com.inet.shared.bidi;

/**
 * Helpers for the bidirectional classes of characters (Character.getDirectionality).
 */
public class BidiString {

    /** @return the number of strong right-to-left characters (R, AL) */
    public static int getNumberOfRightChar( String text ) {
        int n = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( isRight( text.charAt( i ) ) ) {
                n++;
            }
        }
        return n;
    }

    /** @return the number of strong left-to-right characters (L) */
    public static int getNumberOfLeftChar( String text ) {
        int n = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( Character.getDirectionality( text.charAt( i ) ) == Character.DIRECTIONALITY_LEFT_TO_RIGHT ) {
                n++;
            }
        }
        return n;
    }

    public static boolean hasRightToLeftChars( String text ) {
        return getNumberOfRightChar( text ) > 0;
    }

    /** @return whether the text holds a character of the Arabic blocks */
    public static boolean hasArabicCharacters( String text ) {
        for( int i = 0; i < text.length(); i++ ) {
            Character.UnicodeBlock b = Character.UnicodeBlock.of( text.charAt( i ) );
            if( b == Character.UnicodeBlock.ARABIC || b == Character.UnicodeBlock.ARABIC_SUPPLEMENT
                || b == Character.UnicodeBlock.ARABIC_EXTENDED_A || b == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                || b == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B ) {
                return true;
            }
        }
        return false;
    }

    /** @return whether c is the tatweel or an Arabic diacritic (harakat) that text may leave out */
    public static boolean isArabicOptionalCharacter( char c ) {
        return c == '\u0640' || (c >= '\u064B' && c <= '\u065F') || c == '\u0670';
    }

    /** @return whether c has no strong direction and is no number */
    public static boolean isNeutralType( char c ) {
        byte d = Character.getDirectionality( c );
        return !isRight( c ) && d != Character.DIRECTIONALITY_LEFT_TO_RIGHT && d != Character.DIRECTIONALITY_EUROPEAN_NUMBER
               && d != Character.DIRECTIONALITY_ARABIC_NUMBER;
    }

    private static boolean isRight( char c ) {
        byte d = Character.getDirectionality( c );
        return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}
