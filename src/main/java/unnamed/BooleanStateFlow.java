package unnamed;

// The result holder that a FontLoader subclass hands out through getResultHolder().
public interface BooleanStateFlow {
    void setValue(Boolean value);
}
