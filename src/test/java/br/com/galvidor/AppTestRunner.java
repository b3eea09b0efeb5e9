package br.com.galvidor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import br.com.galvidor.commons.util.Registry;

/**
 * Robolectric with the app's own org.apache.http (httpclient 4.5) in place of the old copy inside android-all,
 * and each test in a new process: the app's Registry is empty when the application starts.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		final Field map = sandbox.bootstrappedClass(Registry.class).getDeclaredField("MAP");
		map.setAccessible(true);
		((Map<?, ?>) map.get(null)).clear();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
