/*
 * One of the constant interfaces that GameCanvas implements. The code reads no constant of it.
 */
interface Drawable2 {
}
