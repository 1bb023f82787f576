package unnamed;

/**
 * The kind of media a viewer's report carries.
 */
public class SocialWeatherSource {

    public enum Type {
        PHOTO, VIDEO
    }

    private final Type type;

    public SocialWeatherSource(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
