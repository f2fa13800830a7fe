package app.sync;

/**
 * Looks up a class by its name, for the reflective calls of DefaultSyncProfile.
 */
final class ClassResolver {

	static Class<?> resolve(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
