package app.game;

/**
 * The status of play. With code 100 the world updates every frame; otherwise GameCore.tick decides.
 */
public final class GameStatus {

    /**
     * Static, so every reader of the status shares one value.
     */
    public static int code;
}
