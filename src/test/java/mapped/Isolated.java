package mapped;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Loads the project's classes afresh, with their own static state, in a loader that serves one
 * resource from the test in place of the shipped one.
 */
final class Isolated extends ClassLoader {
	private final String resource;
	private final byte[] data;

	Isolated(String resource, String data) {
		super(Isolated.class.getClassLoader());
		this.resource = resource;
		this.data = data.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith("mapped."))
			return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null)
				return loaded;
			try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
				byte[] bytes = in.readAllBytes();
				return defineClass(name, bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return name.equals(resource) ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
	}

	/** Calls a static method of an isolated class by name and argument count, handing on what it throws. */
	Object call(String type, String method, Object... args) throws Throwable {
		for (Method candidate : loadClass("mapped." + type).getDeclaredMethods())
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				candidate.setAccessible(true);
				try {
					return candidate.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		throw new NoSuchMethodException(method);
	}

	static Object field(Object target, String name) throws ReflectiveOperationException {
		return target.getClass().getField(name).get(target);
	}
}
