package camera.samsung.pdk;

/**
 * The value class of a vendor metadata key, as the camera2 Key(String, Class) constructors take it.
 * Primitive and boxed classes stay distinct, since keys are matched on name and type.
 */
public final class TypeTokens<T> {

	private final Class<T> type;

	private TypeTokens(Class<T> type) {
		this.type = type;
	}

	/**
	 * typeOf and of do the same thing; each wraps the given class unchanged.
	 */
	public static <T> TypeTokens<T> typeOf(Class<T> type) {
		return new TypeTokens<>(type);
	}

	public static <T> TypeTokens<T> of(Class<T> type) {
		return new TypeTokens<>(type);
	}

	public Class<T> getType() {
		return type;
	}

	/**
	 * Returns the same class as getType.
	 */
	public Class<T> getRawType() {
		return type;
	}
}
