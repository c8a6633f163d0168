package example.text;

import com.dalnonex.text.BufferAllocator;
import com.dalnonex.text.StringInterner;
import com.dalnonex.text.TextBuffer;
import com.dalnonex.text.VersionLoader;

import java.math.MathContext;

import org.junit.Test;

/**
 * The text utilities as a caller uses them, on the plain JVM (no Android classes): text built in a
 * TextBuffer past its first segment and read back, a string interned, a version parsed and one
 * loaded from the VERSION.txt beside this class.
 */
public class TextExample {

	@Test
	public void run() {
		TextBuffer buffer = new TextBuffer(new BufferAllocator());
		// 1500 digits: the first segment holds 1000 chars, the rest go to a second one
		for (int i = 0; i < 150; i++) {
			buffer.append("1234567890", 0, 10);
		}
		String text = buffer.contentsAsString();
		System.out.println("text: " + text.length() + " chars (" + buffer.getCurrentSegmentSize()
				+ " in the current segment), starting " + text.substring(0, 20) + "...");
		System.out.println("as a number: " + buffer.contentsAsDecimal().round(new MathContext(5)));
		buffer.releaseBuffers();

		String interned = StringInterner.INSTANCE.intern(new String("example.text"));
		System.out.println("interned: " + interned + ", the pooled instance: " + (interned == "example.text"));

		System.out.println("parsed version: " + VersionLoader.parseVersion("2.1.3-beta"));
		System.out.println("loaded version: " + VersionLoader.loadVersion(TextExample.class));
	}
}
