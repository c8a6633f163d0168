/*
 * Tests two text helpers. The first checks how version strings are parsed into major, minor, patch
 * and an optional suffix, and that loading a version without a resource falls back to 0.0.0. The
 * others check that TextBuffer joins text appended from strings and char arrays, even past
 * MAX_BUFFER_LENGTH. They also check that it can be grown and written into directly through its
 * current segment, and that it parses its contents as a double or BigDecimal.
 */
package com.dalnonex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class TextUtilitiesTest {

	@Test
	public void versionParsingKeepsMajorMinorPatchAndSuffix() {
		// Surrounding spaces are dropped and only the first hyphen-separated suffix is kept, so "
		// 2.1.3-beta-x " becomes "2.1.3-beta".
		assertEquals("2.1.3-beta", VersionLoader.parseVersion(" 2.1.3-beta-x ").toString());
		// Expects 3.0.0, so the text after the leading major number is dropped and the missing
		// minor and patch read as zero.
		assertEquals("3.0.0", VersionLoader.parseVersion("3rc1.x").toString());
		// A major number alone, or blank text, gives null rather than a version.
		assertNull(VersionLoader.parseVersion("7"));
		assertNull(VersionLoader.parseVersion("  "));
	}

	@Test
	public void missingVersionResourceFallsBackToDefault() {
		// This test class has no version resource beside it, so the default 0.0.0 comes back.
		assertEquals("0.0.0", VersionLoader.loadVersion(TextUtilitiesTest.class).toString());
	}

	@Test
	public void textBufferJoinsAppendedTextAndParsesIt() {
		TextBuffer buffer = new TextBuffer(new BufferAllocator());
		buffer.append("12", 0, 2);
		buffer.append(".5".toCharArray(), 0, 2);
		assertEquals("12.5", buffer.contentsAsString());
		assertEquals(12.5, buffer.contentsAsDouble(), 0.0);
		// After the buffers are released, the contents read as empty.
		buffer.releaseBuffers();
		assertEquals("", buffer.contentsAsString());
	}

	@Test
	public void textBufferTakesAppendsLongerThanTheSegmentCap() {
		TextBuffer buffer = new TextBuffer(new BufferAllocator());
		// Each append is 1000 characters longer than the segment cap, so both the char[] and the
		// String overload must split their input over several segments. The total is 2 + 2 * (cap
		// + 1000).
		char[] digits = new char[TextBuffer.MAX_BUFFER_LENGTH + 1000];
		Arrays.fill(digits, '7');
		buffer.append("12", 0, 2);
		buffer.append(digits, 0, digits.length);
		buffer.append(new String(digits), 0, digits.length);
		String text = buffer.contentsAsString();
		assertEquals(2 + 2 * digits.length, text.length());
		assertEquals("127777", text.substring(0, 6));
		assertEquals('7', text.charAt(text.length() - 1));
	}

	@Test
	public void textBufferExpandsASegmentPastTheCap() {
		// A null allocator is passed, and the buffer must still supply and expand its own segment.
		TextBuffer buffer = new TextBuffer(null);
		char[] segment = buffer.emptyAndGetBuffer();
		// written straight into the segment, which is expanded whenever it is full
		while (segment.length <= TextBuffer.MAX_BUFFER_LENGTH + 1) {
			Arrays.fill(segment, buffer.getCurrentSegmentSize(), segment.length, '7');
			buffer.setCurrentSegmentSize(segment.length);
			segment = buffer.expandCurrentSegment();
		}
		// Exactly cap + 1 characters are expected in the contents once the loop ends.
		assertEquals(TextBuffer.MAX_BUFFER_LENGTH + 1, buffer.contentsAsString().length());
		assertEquals('7', segment[TextBuffer.MAX_BUFFER_LENGTH]);
	}

	@Test
	public void textBufferParsesAStringItWasSet() {
		TextBuffer buffer = new TextBuffer(new BufferAllocator());
		buffer.setString("12.5");
		assertEquals(new BigDecimal("12.5"), buffer.contentsAsDecimal());
	}

	@Test
	public void textBufferReadsWhatWasWrittenIntoItsSegment() {
		TextBuffer buffer = new TextBuffer(new BufferAllocator());
		buffer.append("12", 0, 2);
		assertEquals("12", buffer.contentsAsString());
		char[] segment = buffer.getCurrentSegment();
		// The write goes straight into the backing array past the current size. Only
		// setCurrentSegmentSize makes it visible, and the earlier "12" read must not be returned
		// again.
		segment[buffer.getCurrentSegmentSize()] = '3';
		buffer.setCurrentSegmentSize(3);
		assertEquals("123", buffer.contentsAsString());
	}
}
