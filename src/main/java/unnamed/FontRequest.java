package unnamed;

// A font request that FontLoader.createFromProvider hands to a subclass.
public interface FontRequest {
}
