package unnamed;

// The player that a FontLoader subclass hands out through getStateHolder().
public interface PlayerController {
    void resume();
}
