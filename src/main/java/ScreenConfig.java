/*
 * One of the constant interfaces that GameCanvas implements; its constants come with the engine.
 */
interface ScreenConfig {
}
