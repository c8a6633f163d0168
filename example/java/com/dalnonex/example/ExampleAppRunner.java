package com.dalnonex.example;

import java.net.URL;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

/**
 * Runs a test as the example app: Robolectric is given the example's manifest and the resources
 * that the build packed with aapt (example-app/ on the test class path), as a build system would.
 */
public class ExampleAppRunner extends RobolectricTestRunner {
	public ExampleAppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected ManifestFactory getManifestFactory(Config config) {
		Properties properties = new Properties();
		properties.setProperty("android_merged_manifest", resource("example-app/AndroidManifest.xml"));
		properties.setProperty("android_resource_apk", resource("example-app/resources.ap_"));
		properties.setProperty("android_custom_package", "com.dalnonex.example");
		return new DefaultManifestFactory(properties);
	}

	private static String resource(String name) {
		URL url = ExampleAppRunner.class.getClassLoader().getResource(name);
		if (url == null) throw new IllegalStateException(name + " is not on the test class path; build with mvn test-compile");
		return url.toString();
	}
}
