package unnamed;

/**
 * An actor's prop. Instruction 85 flags it.
 */
public final class Prop {
    public boolean flagged;
}
