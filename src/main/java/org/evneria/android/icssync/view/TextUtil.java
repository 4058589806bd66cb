/*
 * Turns inline tag pairs such as [RED]...[RED] or **...** into Android spans, deleting the tags
 * and styling the text between them. setAllStyles feeds each tag's result into the next
 * setSpanBetweenTokens call, so earlier spans shift with later deletions.
 */
package org.evneria.android.icssync.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class TextUtil {
	
	/**
	 * Returns the given string (as CharSequence) with all supported tags replaced by appropriate spans.
	 * Example: text.setText(TextUtil.setAllStyles(text.getText()));
	 * @param text The TextView's text to which styles are applied
	 */
	public static CharSequence setAllStyles(CharSequence text) {
		// Each call styles only the first pair of its tag, so a second [RED] pair stays as literal
		// text.
		text = setSpanBetweenTokens(text,"[DKGRAY]",new ForegroundColorSpan(Color.DKGRAY));
		text = setSpanBetweenTokens(text,"[GRAY]",new ForegroundColorSpan(Color.GRAY));
        text = setSpanBetweenTokens(text, "[RED]", new ForegroundColorSpan(Color.RED));
        text = setSpanBetweenTokens(text, "[GREEN]", new ForegroundColorSpan(Color.GREEN));
        text = setSpanBetweenTokens(text, "[BLUE]", new ForegroundColorSpan(Color.BLUE));
        text = setSpanBetweenTokens(text, "[YELLOW]", new ForegroundColorSpan(Color.YELLOW));
        text = setSpanBetweenTokens(text, "[WHITE]", new ForegroundColorSpan(Color.WHITE));
        text = setSpanBetweenTokens(text, "[BLACK]", new ForegroundColorSpan(Color.BLACK));            
        // The one-argument AbsoluteSizeSpan takes its size in pixels.
        text = setSpanBetweenTokens(text, "[SMALL]", new AbsoluteSizeSpan(16));
        text = setSpanBetweenTokens(text, "[BIG]", new AbsoluteSizeSpan(24));
        text = setSpanBetweenTokens(text, "**", new StyleSpan(Typeface.BOLD));
        text = setSpanBetweenTokens(text, "##", new StyleSpan(Typeface.ITALIC));
        return text;
	}
	
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) 
	{
		int startIndex = 0;
        int endIndex = 0;  
        // If the token is missing, startIndex becomes token.length() - 1 and the next search
        // returns -1, so the text is returned unchanged.
        startIndex = text.toString().indexOf(token) + token.length();    
        endIndex = text.toString().indexOf(token, startIndex);  
        
        if (startIndex >= 0 && endIndex >= 0) {    
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);        
            for (CharacterStyle c: cs)
            	ssb.setSpan(c, startIndex, endIndex, 0);
            // For "a**b**c", startIndex is 3 and endIndex 4, so the span covers "b". Deleting the
            // closing tag first keeps startIndex valid, leaving "abc".
            ssb.delete(endIndex, endIndex + token.length());   
            ssb.delete(startIndex-token.length(), startIndex);   
            text = ssb;       
        }
        return text;
	}
	
}
