/*
 * One of the constant interfaces that GameCanvas implements: the actor kinds.
 */
interface Updatable {
    // Kinds 0 to 74 (the dispatcher's last one is 74). The kind tables also hold kinds -1 to -11,
    // after these; kinds 500 and up have no row.
    int kindCount = 75;
}
