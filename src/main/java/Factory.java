/**
 * Picks the concrete display, sound and scene types; the GameMIDlet constructor calls each once.
 */
public final class Factory {
    public static CommandHost createDisplay() {
        return new GameCanvas();
    }

    public static EventSounds createSound() {
        return new EventSounds();
    }

    public static HighScores createScene() {
        return new HighScores();
    }
}
