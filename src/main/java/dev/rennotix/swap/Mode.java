package dev.rennotix.swap;

/**
 * What a {@link SnapshotJob} does: {@code /rennotix} saves a dimension,
 * {@code /dimload} loads it back.
 */
public enum Mode {
    /**
     * Each name must match the literal typed after the slash, as in rennotix.
     */
    SAVE("rennotix"),
    LOAD("dimload");

    private final String commandName;

    Mode(String commandName) {
        this.commandName = commandName;
    }

    /** The command that starts this mode, without the leading slash. */
    public String commandName() {
        return commandName;
    }
}
