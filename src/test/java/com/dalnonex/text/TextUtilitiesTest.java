package com.dalnonex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextUtilitiesTest {

	@Test
	public void versionParsingKeepsMajorMinorPatchAndSuffix() {
		assertEquals("2.1.3-beta", VersionLoader.parseVersion(" 2.1.3-beta-x ").toString());
		assertEquals("3.0.0", VersionLoader.parseVersion("3rc1.x").toString());
		assertNull(VersionLoader.parseVersion("7"));
		assertNull(VersionLoader.parseVersion("  "));
	}

	@Test
	public void missingVersionResourceFallsBackToDefault() {
		assertEquals("0.0.0", VersionLoader.loadVersion(TextUtilitiesTest.class).toString());
	}

	@Test
	public void textBufferJoinsAppendedTextAndParsesIt() {
		TextBuffer buffer = new TextBuffer(new BufferAllocator());
		buffer.append("12", 0, 2);
		buffer.append(".5".toCharArray(), 0, 2);
		assertEquals("12.5", buffer.contentsAsString());
		assertEquals(12.5, buffer.contentsAsDouble(), 0.0);
		buffer.releaseBuffers();
		assertEquals("", buffer.contentsAsString());
	}
}
