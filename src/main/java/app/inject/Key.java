package app.inject;

public final class Key {
    
    private final Class<?> qualifier;
    private final Class<?> type;

    /**
     * Constructs a new {@link Key} with the given {@code qualifier} and {@code type}.
     *
     */
    public Key(final Class<?> qualifier, final Class<?> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    /**
     * Returns a new {@link Key} with the given {@code qualifier} and {@code type}.
     *
     */
    public static Key of(
            final Class<?> qualifier, final Class<?> type) {
        return new Key(qualifier, type);
    }

    /**
     * Returns a new {@link Key} for the default unqualified binding of the given {@code type}.
     *
     */
    public static Key ofType(final Class<?> type) {
        return new Key(DefaultQualifier.class, type);
    }

    /**
     * Private, so only ofType can build unqualified keys. toString leaves the qualifier out for
     * these keys.
     */
    private @interface DefaultQualifier {}

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Key.class != o.getClass()) {
            return false;
        }
        final Key key = (Key)o;
        // Qualifier and type must be non-null, because equals and hashCode dereference both.
        return type.equals(key.type) && qualifier.equals(key.qualifier);
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31) + qualifier.hashCode();
    }

    @Override
    public String toString() {
        // ofType(String.class) prints "java.lang.String"; a qualifier class p.Q prints "@p.Q
        // java.lang.String".
        return qualifier == DefaultQualifier.class ?
                type.getName() : "@" + qualifier.getName() + " " + type.getName();
    }
}
