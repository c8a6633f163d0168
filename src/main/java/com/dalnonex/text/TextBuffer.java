package com.dalnonex.text;

import com.dalnonex.core.parsing.NumberParser;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Text buffer is a class for managing text content in ths forms of
 * buffers; either from an intermediate buffer (in which case contents
 * are segmented, for efficient appending and concatenation), or from
 * other static structures.
 * When using intermediate segmented buffers, typically mix of arrays
 * is used; result in a single lump basically creates a contiguous
 * array for text.
 *<p>
 * In addition to content storage, this class can also be given a shared
 * input buffer, which is only copied once content needs to be appended.
 */
public final class TextBuffer
{
    /**
     * Lower bound for segments allocated without an allocator; allocBuffer(0) still yields a
     * 1000-char array, while a request for 5000 yields 5000.
     */
    final static int MIN_BUFFER_LENGTH = 1000;
    /**
     * Cap on segment growth: 262144 chars is 256 * 1024.
     */
    final static int MAX_BUFFER_LENGTH = 262144;
    final static char[] EMPTY_CHARS = new char[0];

    // // // Configuration

    private final BufferAllocator allocator;

    // // // Shared input buffers

    /**
     * Input buffer being used, if not read directly from String.
     */
    private char[] inputBuffer;

    /**
     * Character offset of first char in input buffer; -1 to indicate
     * that input buffer currently does not contain any useful char data
     */
    private int inputStart;

    /**
     * Number of chars of inputBuffer in use; meaningful only while inputStart >= 0.
     */
    private int inputLength;

    // // // Intermediate segments to work with

    private ArrayList<char[]> segments;
    /**
     * True once at least one full segment has been moved into segments; clearSegments is only
     * called when this is set, so the list exists whenever it runs.
     */
    private boolean     hasSegments = false;

    /* Current size of all buffers (just segments, not counting input
     * or current buffer)
     */
    private int    segmentsLength;

    /* Buffer used for storing last content segment.
     */
    private char[] currentSegment;

    /**
     * Number of characters used in current segment
     */
    private int currentSegmentSize;

    // // // Temporary storage for aggregated values

    private String resultString;

    /**
     * Cached aggregate; every call that changes content nulls it together with resultString, so a
     * stale result is never handed out.
     */
    private char[] resultArray;

    /*
    ///////////////////////////////////////////////////////////////////////
    // Construction, reset
    ///////////////////////////////////////////////////////////////////////
     */

    public TextBuffer(BufferAllocator allocator)
    {
        this.allocator = allocator;
    }

    /**
     * Method called to release internal buffers owned by this object.
     * The current segment is returned to the allocator, if there is one.
     */
    public void releaseBuffers()
    {
    	// Without an allocator there is nothing to hand buffers back to, so the current segment is
    	// kept for reuse.
    	if (allocator == null) {
    		reset();
    	} else {
    		// When there is no current segment, nothing is reset or released here.
    		if (currentSegment != null) {
    			reset();

    			// And then return the last one to the allocator.
    			final char[] buf = currentSegment;
    			// Cleared before release so this object no longer refers to the array it gave
    			// back; the next writer must get a new one through getCurrentSegment or
    			// emptyAndGetBuffer.
    			currentSegment = null;
    			allocator.release(BufferAllocator.BufferType.TEXT_BUFFER, buf);
    		}
    	}
    }

    /**
     * Method called to clear out any content text buffer may have.
     */
    public void reset()
    {
        // Keeps currentSegment for reuse; -1 makes size() and the accessors fall through to the
        // segment state.
        inputStart = -1; // indicates shared buffer not used
        currentSegmentSize = 0;
        inputLength = 0;

        inputBuffer = null;
        resultString = null;
        resultArray = null;

        // And then reset internal input buffers, if necessary:
        if (hasSegments) {
            clearSegments();
        }
    }

    /**
     * Method called to initialize the buffer with a shared copy of data;
     * this means that buffer will just have pointers to actual data. It
     * also means that if anything is to be appended to the buffer, it
     * will first have to unshare it (make a local copy).
     */
    public void setInput(char[] buf, int start, int len)
    {
        // Let's mark things clean first
        inputBuffer = buf;
        // The array is referenced, not copied; the caller must leave this range unchanged until
        // the first append, which copies it through copyInputToBuffer.
        inputStart = start;
        inputLength = len;

        // Then indicate that there's nothing to concatenate
        resultString = null;
        resultArray = null;
        // And then reset internal input buffers, if necessary:
        if (hasSegments) {
            clearSegments();
        }
    }

    /**
     * Discards all content, then appends; a first segment sized for len is allocated when none
     * exists, because append reads currentSegment.length.
     */
    public void resetAndAppend(char[] buf, int offset, final int len)
    {        
        // Let's mark things clean first
        inputBuffer = null;
        inputStart = -1;
        inputLength = 0;

        // Then indicate that there's nothing to concatenate
        resultString = null;
        resultArray = null;

        // And then reset internal input buffers, if necessary:
        if (hasSegments) {
            clearSegments();
        } else if (currentSegment == null) {
            currentSegment = allocBuffer(len);
        }

        // Also reset on the path where clearSegments was not called.
        segmentsLength = 0;
        currentSegmentSize = 0;

        append(buf, offset, len);
    }

    /**
     * Stores the string as the cached result, so size() and contentsAsString() return it without
     * copying.
     */
    public void setString(final String value)
    {        
        // Let's mark things clean first
        inputBuffer = null;
        inputStart = -1;
        inputLength = 0;

        this.resultString = value;

        resultArray = null;

        // And then reset internal input buffers, if necessary:
        if (hasSegments) {
            clearSegments();
        }
        
        currentSegmentSize = 0;
    }    
    
    /*
    ///////////////////////////////////////////////////////////////////////
    // Managing char buffers:
    ///////////////////////////////////////////////////////////////////////
     */

    private final char[] allocBuffer(final int size) {
    	if (allocator != null) {
    		return allocator.allocate(BufferAllocator.BufferType.TEXT_BUFFER, size);
    	} else {
    		// Example: a request for 10 chars gets 1000, a request for 5000 gets 5000.
    		return new char[Math.max(size, MIN_BUFFER_LENGTH)];
    	}
    }

    /**
     * Drops the stored segments but keeps currentSegment, so the last array can be reused.
     */
    private final void clearSegments() {
        hasSegments = false;

        segments.clear();

        segmentsLength = 0;
        currentSegmentSize = 0;
    }

    /**
     * Accessor to current length of the buffer.
     */
    public int size()
    {
        // Precedence is shared input, cached array, cached string, then segments; getTextBuffer
        // checks in the same order.
        if (inputStart >= 0) { // shared copy from input buf
            return inputLength;
        }
        if (resultArray != null) {
            return resultArray.length;
        }
        if (resultString != null) {
            return resultString.length();
        }

        // local segmented buffers
        return segmentsLength + currentSegmentSize;
    }

    /**
     * Pairs with getTextBuffer(): content starts at this offset and spans size() chars.
     */
    public int getTextOffset()
    {
        /* Only shared input buffer can starts from non-zero offset;
         * buffer contents are from 0 to size() - 1 otherwise.
         */
        return (inputStart >= 0) ? inputStart : 0;
    }

    /**
     * Method that returns the buffer content as a single array, merging
     * segments if necessary.
     */
    public char[] getTextBuffer()
    {
        // Are we just using shared input buffer?
        if (inputStart >= 0) return inputBuffer;
        // A cached result array holds exactly size() chars; the shared buffer and current segment
        // returned by the other branches may be longer, so callers read size() chars from
        // getTextOffset().
        if (resultArray != null) return resultArray;
        if (resultString != null) {
            return (resultArray = resultString.toCharArray());
        }
        // Nope; but does it fit in just one segment?
        if (!hasSegments) return currentSegment;
        // Nope, need to have/create a non-segmented array and return it
        return contentsAsArray();
    }

    /**
     * The result is cached; repeated calls return the same String until content changes.
     */
    public String contentsAsString()
    {
        if (resultString == null) {
            // Has array been requested? Can make a shortcut, if so:
            if (resultArray != null) {
                resultString = new String(resultArray);
            } else {
                // Do we use shared array?
                if (inputStart >= 0) {
                    // An empty shared range gives "" without building a new String.
                    if (inputLength < 1) {
                        return (resultString = "");
                    }
                    resultString = new String(inputBuffer, inputStart, inputLength);
                // nope, not shared
                } else {
                    final int segLen = segmentsLength;
                    final int currLen = currentSegmentSize;

                    // segmentsLength 0 means all content is in the current segment.
                    if (segLen == 0) { // single segment
                        resultString = (currLen == 0) ? ""
                                : new String(currentSegment, 0, currLen);
                    } else {
                        // Capacity preset to the exact total, so the builder never regrows.
                        StringBuilder sb = new StringBuilder(segLen + currLen);
                        
                        // First stored segments
                        if (segments != null) {
                            final int size = segments.size();
                            for (int i = 0; i < size; i++) {
                                final char[] curr = segments.get(i);
                                // Stored segments are always completely full, so each whole array
                                // is appended; segmentsLength is the sum of their lengths.
                                sb.append(curr, 0, curr.length);
                            }
                        }
                        // And finally, current segment:
                        sb.append(currentSegment, 0, currentSegmentSize);
                        resultString = sb.toString();
                    }
                }
            }
        }
        return resultString;
    }

    /**
     * The merged array is cached, so a later getTextBuffer() returns the same array.
     */
    public char[] contentsAsArray()
    {
        char[] result = resultArray;
        
        if (result == null) {
            result = mergeSegments();
            this.resultArray = result;
        }
        
        return result;
    }

    /**
     * Parses straight from contiguous chars where possible, with no intermediate String; empty or
     * non-numeric content throws NumberFormatException.
     */
    public BigDecimal contentsAsDecimal()
        throws NumberFormatException
    {
        // Already got a pre-cut array?
        if (resultArray != null) {
            return new BigDecimal(resultArray);
        }
        // Or a string set by setString?
        if (resultString != null) {
            return new BigDecimal(resultString);
        }
        // Or a shared buffer?
        if (inputStart >= 0) {
            return new BigDecimal(inputBuffer, inputStart, inputLength);
        }
        // Or if not, just a single buffer
        if (segmentsLength == 0) {
            return new BigDecimal(currentSegment, 0, currentSegmentSize);
        }
        // If not, let's just get it aggregated...
        return new BigDecimal(contentsAsArray());
    }

    public double contentsAsDouble()
        throws NumberFormatException
    {
        // Goes through the cached String, so a later contentsAsString() costs nothing.
        return NumberParser.parseDouble(contentsAsString());
    }

    /**
     * Method called to make sure that buffer is not using shared input
     * buffer; if it is, it will copy such contents to private buffer.
     */
    public void unshareInput()
    {
        if (inputStart >= 0)  {
            // After the copy, the content sits at the start of currentSegment with at least 16
            // free chars after it.
            copyInputToBuffer(16);
        }        
    }

    /*
    ///////////////////////////////////////////////////////////////////////
    // Content array modifications
    ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Method called to append a single char to the buffer
     */
    public void append(char c)
    {
        // Ok, shared input buffer in the way?
        if (inputStart >= 0) {
            // After this the content lives at the start of currentSegment with at least 16 free
            // chars.
            copyInputToBuffer(16);
        }
        // And if not, is there room in segment?
        resultString = null;
        // Any append invalidates both cached results.
        resultArray = null;
        char[] curr = currentSegment;
        if (currentSegmentSize >= curr.length) {
            // The full segment is moved to the segments list and a larger one becomes current.
            allocNextSegment(1);
            curr = currentSegment;
        }
        curr[currentSegmentSize++] = c;
    }

    /**
     * Method called to append a range of characters to the buffer.
     */
    public void append(char[] chars, int start, int len)
    {
        // Reserves len extra chars so the whole append fits right after the copied content.
        if (inputStart >= 0) {  // shared copy, not yet cloned
            copyInputToBuffer(len);
        }
        resultString = null;
        resultArray = null;

        // Room in segment proper?
        final char[] seg = currentSegment;
        // Free room left in the current segment.
        final int room = seg.length - currentSegmentSize;
        
        if (room >= len) {
            System.arraycopy(chars, start, seg, currentSegmentSize, len);
            currentSegmentSize += len;
            return;
        }

        // Ok, need to do a copy in 2 chunks
        if (room > 0) {
            // The current segment is filled to its end first so stored segments stay completely
            // full, which merging and contentsAsString rely on when copying whole arrays.
            System.arraycopy(chars, start, seg, currentSegmentSize, room);
            start += room;
            len -= room;
        }

        // The new segment is sized from the current length plus len, up to MAX_BUFFER_LENGTH,
        // but never below len.
        allocNextSegment(len);
        System.arraycopy(chars, start, currentSegment, 0, len);
        currentSegmentSize = len;
    }

    /**
     * Same logic as the char[] variant; offset and len index into str.
     */
    public void append(final String str, int offset, int len)
    {
        if (inputStart >= 0) {  // shared copy, not yet cloned
            copyInputToBuffer(len);
        }
        resultString = null;
        resultArray = null;

        // Room in segment proper?
        final char[] curr = currentSegment;
        final int room = curr.length - currentSegmentSize;
        
        if (room >= len) {
            // getChars takes an end index, not a length.
            str.getChars(offset, offset + len, curr, currentSegmentSize);
            currentSegmentSize += len;
            return;
        }

        // Ok, need to do a copy in 2 chunks
        if (room > 0) {
            str.getChars(offset, offset + room, curr, currentSegmentSize);
            len -= room;
            offset += room;
        }

        allocNextSegment(len);
        str.getChars(offset, offset + len, currentSegment, 0);
        currentSegmentSize = len;
    }

    /**
     * For callers that write directly into the array and then record the fill level with
     * setCurrentSegmentSize(); guarantees at least one free slot.
     */
    public char[] getCurrentSegment()
    {
        /* Since the intent of the caller is to directly add stuff into
         * buffers, we should NOT have anything in shared buffer... ie. may
         * need to unshare contents.
         */
        if (inputStart >= 0) {
            copyInputToBuffer(1);
        } else {
            char[] curr = currentSegment;
            if (curr == null) {
                // Without an allocator this is MIN_BUFFER_LENGTH chars; with one the size is the
                // allocator's choice.
                currentSegment = allocBuffer(0);
            } else if (currentSegmentSize >= curr.length) {
                // Plus, we better have room for at least one more char
                allocNextSegment(1);
            }
        }
        return currentSegment;
    }

    /**
     * Clears all content and returns the current segment for direct writing from index 0; old
     * chars in the array are left in place.
     */
    public final char[] emptyAndGetBuffer()
    {
        inputStart = -1;
        currentSegmentSize = 0;
        inputLength = 0;
        inputBuffer = null;
        resultString = null;
        resultArray = null;
        // And then reset internal input buffers, if necessary:
        if (hasSegments) {
            clearSegments();
        }
        
        char[] buf = currentSegment;
        
        if (buf == null) {
            buf = allocBuffer(0);
            this.currentSegment = buf;
        }
        
        return buf;
    }

    public int getCurrentSegmentSize() {
    	return currentSegmentSize;
    }

    /**
     * The caller keeps the value within 0 to getCurrentSegment().length.
     */
    public void setCurrentSegmentSize(final int value) {
    	this.currentSegmentSize = value;
    	resultString = null;
    	resultArray = null;
    }

    /**
     * Stores the whole current segment regardless of currentSegmentSize, so callers call this only
     * once the segment is full, and continue writing at index 0 of the returned array.
     */
    public char[] finishCurrentSegment()
    {
    	if (segments == null) {
    		segments = new ArrayList<char[]>();
        }
    	
        this.hasSegments = true;
        segments.add(currentSegment);

        final int oldLen = currentSegment.length;
        this.segmentsLength += oldLen;

        // Let's grow segments by 50%, up to the maximum length
        final int newLength = Math.min(oldLen + (oldLen >> 1), MAX_BUFFER_LENGTH);
        // Example: 1000 grows to 1500; 200000 would be 300000 and is capped at 262144.
        final char[] curr = allocChars(newLength);
        this.currentSegmentSize = 0;
        
        this.currentSegment = curr;
        return curr;
    }

    /**
     * Replaces the current segment with a larger copy and keeps currentSegmentSize; callers must
     * continue in the returned array.
     */
    public char[] expandCurrentSegment()
    {
        final char[] curr = currentSegment;
        // Let's grow by 50% by default
        final int len = curr.length;

        // Example: 1000 grows to 1500; a segment already at or past MAX_BUFFER_LENGTH grows by one
        // char, so its length still increases.
        currentSegment = allocChars(len >= MAX_BUFFER_LENGTH ? (len + 1) : Math.min(MAX_BUFFER_LENGTH, (len + (len >> 1))));
        System.arraycopy(curr, 0, currentSegment, 0, len);
        return currentSegment;
    }

    /*
    ///////////////////////////////////////////////////////////////////////
    // Standard methods
    ///////////////////////////////////////////////////////////////////////
     */
    @Override
	public String toString() {
        return contentsAsString();
    }

    /*
    ///////////////////////////////////////////////////////////////////////
    // Internal methods
    ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Method called when we have a reference to a shared input buffer,
     * and want to make a local copy for appending content.
     * 
     * @param minAlloc Number of characters to reserve in addition to
     *   the copied content
     */
    private void copyInputToBuffer(final int minAlloc)
    {
        // Shared fields are cleared first so size() and the accessors switch to the segment state.
        final int len = inputLength;
        inputLength = 0;

        final char[] ib = inputBuffer;
        inputBuffer = null;

        final int st = inputStart;
        inputStart = -1;

        final int reqAmount = len + minAlloc;
        // An existing segment is reused when it is already large enough.
        if (currentSegment == null || reqAmount > currentSegment.length) {
            currentSegment = allocBuffer(reqAmount);
        }
        if (len > 0) {
            System.arraycopy(ib, st, currentSegment, 0, len);
        }
        // Shared input never coexists with stored segments, since setInput clears them.
        segmentsLength = 0;
        currentSegmentSize = len;
    }

    /**
     * Moves the current segment to the list and makes a larger one current, with room for at least
     * minimumLength chars; growth beyond that stops at the cap.
     */
    private void allocNextSegment(final int minimumLength)
    {
        // Make sure the segment list exists
        if (segments == null) {
            segments = new ArrayList<char[]>();
        }

        final char[] curr = currentSegment;
        this.hasSegments = true;
        this.segments.add(curr);
        segmentsLength += curr.length;

        final int currentLength = curr.length;
        final int halfLength = currentLength >> 1;

        // Grow by half the current length, or by the requested minimum if larger
        final int growth = (halfLength >= minimumLength) ? halfLength : minimumLength;
        // Example: current 1000 with minimum 1 gives 1500; with minimum 2000 it gives 3000; above
        // MAX_BUFFER_LENGTH only when minimumLength is.
        final int newLength = Math.max(minimumLength, Math.min(MAX_BUFFER_LENGTH, currentLength + growth));

        final char[] newSegment = allocChars(newLength);
        currentSegmentSize = 0;
        currentSegment = newSegment;
    }

    private char[] mergeSegments()
    {
        // Earlier short-cuts:
        if (resultString != null) {
            // Returns a fresh copy on each call; resultString is left as it is.
            return resultString.toCharArray();
        }

        // First, let's calculate required size:
        final int newLen;
        if (inputStart >= 0) { // shared buffer just this one
            if (inputLength < 1) {
                return EMPTY_CHARS;
            }
            newLen = inputLength;
            // Copied so the result does not share the caller's input array.
            char[] sharedBuffer = allocChars(newLen);
            System.arraycopy(inputBuffer, inputStart, sharedBuffer, 0, inputLength);
            
            return sharedBuffer;
        }

        newLen = size();
        if (newLen < 1) {
            return EMPTY_CHARS;
        }

        int offset = 0;
        char[] mergedBuffer = allocChars(newLen);

        if (segments != null) {
            final int size = segments.size();
            for (int i = 0; i < size; i++) {
                final char[] curr = segments.get(i);
                final int currLen = curr.length;
                System.arraycopy(curr, 0, mergedBuffer, offset, currLen);
                offset += currLen;
            }
        }
        // Only the used part of the current segment is copied.
        System.arraycopy(currentSegment, 0, mergedBuffer, offset, currentSegmentSize);
        return mergedBuffer;
    }

    private final char[] allocChars(final int len)
    {
        return new char[len];
    }

}
