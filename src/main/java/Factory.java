/**
 * Picks the concrete display, sound and high score screen types; the GameMIDlet constructor calls each once.
 */
public final class Factory {
    public static CommandHost createDisplay() {
        return new GameCanvas();
    }

    public static EventSounds createSound() {
        return new EventSounds();
    }

    public static HighScores createHighScores() {
        return new HighScores();
    }
}
