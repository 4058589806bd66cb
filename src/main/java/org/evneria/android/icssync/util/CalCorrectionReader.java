package org.evneria.android.icssync.util;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This is a correction-filter you can wrap around a {@link Reader} in order to repair some broken
 * iCalendars.
 * <p>
 * iCalendar-data is expected to use DOS line-breaks (CR LF), but some sources send just UNIX
 * line-breaks (LF) or lone CRs. This causes misbehaviour of the ical4j library which in turn is
 * used by ICSSync. This class acts as a shim translating every lone LF and every lone CR to a
 * DOS line-break (CR LF) in the output.
 * </p>
 * <p>
 * When wrapping a {@link Reader} instance around your original reader, this class
 * will <i>intercept</i> each {@link #read()} and transparently
 * modify the returned characters. {@link #read(char[])} and {@link #read(char[], int, int)}
 * are implemented on top of {@link #read()}.
 * </p>
 * <p>
 * All other {@link Reader} methods are simply passed to the wrapped {@link Reader}.
 * </p>
 */
public class CalCorrectionReader extends FilterReader {
	/**
	 * If this field is set to a value >= 0, it will be returned next to
	 * the next invocation of {@link #read()} and then immediatley be set to -1.
	 */
	private int parkedChar;

	/**
	 * Holds the last character read from the wrapped reader, not the character returned. A CR LF
	 * pair is told apart from a lone LF by this field.
	 */
	private int lastChar;

	/**
	 * If the {@link Reader} passed into the {@link CalCorrectionReader} constructor
	 * does not support {@link Reader#mark(int) mark} and {@link Reader#reset() reset},
	 * we have to wrap it with a {@link BufferedReader}.
	 * @param reader the {@link Reader} to be wrapped; must not be <code>null</code>.
	 * @return <code>reader</code> or another filter wrapping <code>reader</code>;
	 *		never <code>null</code>.
	 */
	private static final Reader wrapIfNecessary(Reader reader) {
		if (reader.markSupported())
			return reader;
		else
			return new BufferedReader(reader);
	}


	/**
	 * Wraps the instance of {@link Reader} and intercepts characters (to be interpreted
	 * as described further up in the documentation to this class).
	 * @param in the {@link Reader} to be wrapped. Must not be <code>null</code>!
	 */
	public CalCorrectionReader(Reader in) {
		// Wrapping comes first because read() needs mark and reset to look one character past a
		// CR.
		super(wrapIfNecessary(in));

		this.parkedChar = -1;
		this.lastChar = -1;
	}

	@Override
	public int read() throws IOException {
		int c;
		// A parked LF is returned without touching lastChar. It stays CR, so the CR's LF is never
		// doubled.
		if (parkedChar >= 0) {
			c = parkedChar;
			parkedChar = -1;
			return c;
		}

		int c2 = super.read();

		// Peeks at the next character and then rewinds. A CR not followed by LF, including one at
		// end of stream, gets an LF parked after it. Example: "a\rb" reads as 'a', '\r', '\n',
		// 'b'.
		if (c2 == '\r') {
			in.mark(10);
			int c3 = in.read();
			if (c3 != '\n')
				parkedChar = '\n';

			in.reset();
			c = c2;
		}
		else if (c2 == '\n' && lastChar != '\r') {
			parkedChar = '\n';
			c = '\r';
		}
		else
			c = c2;

		lastChar = c2;
		return c;
	}

	/**
	 * This method passes the invocation to {@link #read(char[], int, int) read(cbuf, 0, cbuf.length)}.
	 */
	@Override
	public int read(char[] cbuf) throws IOException {
		return read(cbuf, 0, cbuf.length);
	}

	/**
	 * This implementation is different from {@link FilterReader}'s! In order to make this
	 * implementation correct, we cannot simply pass the invication to <code>super.read(...)</code>.
	 * Basically, this method looks pretty similar to {@link java.io.BufferedReader#read(char[], int, int)}:
	 * <p>
	 * Reads characters into a portion of an array.  This method will block
	 * until some input is available, an I/O error occurs, or the end of the
	 * stream is reached.
	 * </p>
	 * <p>If <code>len</code> is zero, then no characters are read and
	 * <code>0</code> is returned; otherwise, there is an attempt to read at
	 * least one character.  If no character is available because the stream is
	 * at its end, the value <code>-1</code> is returned; otherwise, at least
	 * one character is read and stored into <code>cbuf</code>.</p>
	 *
	 * @param      cbuf     Destination buffer
	 * @param      off      Offset at which to start storing characters
	 * @param      len      Maximum number of characters to read
	 *
	 * @return     The number of characters read, or -1 if the end of the
	 *             stream has been reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Calls read() up to len times, so it returns fewer than len only at end of stream. It
		// returns -1 only when nothing was read; len 0 returns 0.
		int nChars = 0;
		for (int i = 0; i < len; ++i) {
			int c = read();
			if (c >= 0) {
				cbuf[off + i] = (char) c;
				++nChars;
			}
			else
				return nChars > 0 ? nChars : -1;
		}
		return nChars;
	}
}
