/*
 * Streaming CSV reader that returns one CsvRow per line. It reads input in chunks into mCharBuffer
 * and keeps its position between calls, so each row continues where the last one stopped. Each
 * row's characters are copied into mLineBuilder across chunk boundaries, and per-column offsets
 * and lengths let CsvRow cut fields out of that text with quotes and delimiters left out. The
 * delimiter is fixed from the first chunk that contains a comma, semicolon or tab, preferred in
 * that order.
 */
package com.jalradex.serializer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

// basic CSV parser
public class CsvReader implements Closeable {

    private static final char LF = '\n';
    private static final char CR = '\r';
    private static final char QUOTE = '"';
    private static final char COMMA = ',';
    private static final char SEMICOLON = ';';
    private static final char TAB = '\t';
    private static final char[] POSSIBLE_DELIMITERS = new char[]{COMMA, SEMICOLON, TAB};
    /**
     * Chunk size used by the one-argument constructor; longer lines still work because they span
     * chunks.
     */
    private static int DEFAULT_LINE_LEN = 4096;

    private BufferedReader mReader;
    private char[] mCharBuffer;
    private int mBufIdx;
    private int mChunkSize;
    /**
     * Maximum columns per row; the column arrays are sized from it on the first nextRow, so
     * setMaxCols takes effect only before that call.
     */
    private int mMaxCols = 1024;
    private char mDelimiter;
    private int[] mColOffsets;
    private int[] mColLengths;
    private StringBuilder mLineBuilder;

    public CsvReader(Reader reader) {
        mReader = new BufferedReader(reader);
        mCharBuffer = new char[DEFAULT_LINE_LEN];
        mLineBuilder = new StringBuilder(DEFAULT_LINE_LEN);
    }

    public CsvReader(Reader reader, int sz) {
        mReader = new BufferedReader(reader, sz);
        mCharBuffer = new char[sz];
        mLineBuilder = new StringBuilder(sz);
    }

    /**
     * A chunk with none of the candidates leaves mDelimiter at 0, and the check runs again on the
     * next chunk.
     */
    private void determineDelimiter(char[] theBuffer, int theSize) {
        String firstLine = new String(theBuffer, 0, theSize);
        for (char delimChar : POSSIBLE_DELIMITERS) {
            if (firstLine.indexOf(delimChar) >= 0) {
                mDelimiter = delimChar;
                break;
            }
        }
    }

    public void setMaxCols(int maxCols) {
        mMaxCols = maxCols;
    }

    public CsvRow nextRow() throws IOException {

        if (mColOffsets == null) {
            mColOffsets = new int[mMaxCols];
            mColLengths = new int[mMaxCols];
        }
        Arrays.fill(mColOffsets, 0);
        Arrays.fill(mColLengths, 0);
        int numCol = 0;

        mLineBuilder.setLength(0);

        boolean inQuote = false;
        char lastChar = 0;
        int tokenStart = mBufIdx;
        int tokenLen = 0;
        while (true) {
            // Chunk used up: save its unsaved part of the row before the refill overwrites the
            // buffer.
            if (mBufIdx == mChunkSize) {

                if (mBufIdx >= 0 && ((mBufIdx - tokenStart) > 0)) {
                    mLineBuilder.append(mCharBuffer, tokenStart, mBufIdx - tokenStart);
                    tokenStart = mBufIdx;
                }

                mChunkSize = mReader.read(mCharBuffer, 0, mCharBuffer.length);
                if (mChunkSize == -1) {
                    // -1 marks end of input, so the final block appends nothing more and later
                    // calls return null.
                    mBufIdx = -1;
                    break;
                }
                mBufIdx = 0;
                tokenStart = mBufIdx;
                if (mDelimiter == 0) {
                    determineDelimiter(mCharBuffer, mChunkSize);
                }
            }

            char c = mCharBuffer[mBufIdx++];
            if (!inQuote) {
                if (c == LF) {
                    break;
                }
                // Opening quote: the column starts one character later, while the quote stays in
                // the line text.
                if (c == QUOTE) {
                    inQuote = true;
                    ++mColOffsets[numCol];
                    continue;
                }
                if (c == mDelimiter) {
                    mColLengths[numCol++] +=tokenLen;
                    mColOffsets[numCol] = mColOffsets[numCol - 1] + mColLengths[numCol - 1] + 1;
                    tokenLen = 0;
                    continue;
                }
                // CR stays in the line text but is left out of the column length, so lines ending
                // in CRLF give clean last fields.
                if (c != CR) {
                    ++tokenLen;
                }
            } else {
                if (lastChar == QUOTE && c == LF) {
                    break;
                } else if (lastChar == QUOTE && c == QUOTE) {
                    // Doubled quote: the text up to the first quote is saved and the second quote
                    // is dropped, so the field holds one quote. For example, "a""b",c gives the
                    // fields a"b and c, with the line text "a"b",c.
                    mLineBuilder.append(mCharBuffer, tokenStart, mBufIdx - tokenStart - 1);
                    mColLengths[numCol] += tokenLen + 1;
                    tokenStart = mBufIdx;
                    tokenLen = 0;
                    // The next quote is read afresh, not as the second half of another pair.
                    c = 0;
                } else if (lastChar == QUOTE && c == mDelimiter) {
                    mColLengths[numCol++] +=tokenLen;
                    // +2 skips the closing quote and the delimiter.
                    mColOffsets[numCol] = mColOffsets[numCol - 1] + mColLengths[numCol - 1] + 2;
                    tokenLen = 0;
                    inQuote = false;
                } else if (lastChar == QUOTE && c == CR) {
                    // Keeps lastChar as the quote so that a closing quote followed by CRLF still
                    // ends the row at the LF.
                    c = lastChar;
                } else if (c != QUOTE) {
                    ++tokenLen;
                }
            }

            lastChar = c;
        }

        // A blank line still yields one empty column; null comes only at end of input with nothing
        // pending, in the buffer or already moved to mLineBuilder.
        if (numCol > 0 || ((mBufIdx - tokenStart) > 0) || mLineBuilder.length() > 0) {
            int theLen = (mBufIdx < 0) ? 0 : mBufIdx - tokenStart;
            mColLengths[numCol++] +=tokenLen;
            mLineBuilder.append(mCharBuffer, tokenStart, theLen);
        }

        return numCol > 0 ?  new CsvRow(mLineBuilder.toString(),
                numCol,
                Arrays.copyOf(mColOffsets, numCol),
                Arrays.copyOf(mColLengths, numCol)) : null;

    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }
}
