/*
 * Rotation reduces the shift with floorMod, so -1 turns [1, 2, 3] into [3, 1, 2].
 */
package arrayutil

/** A copy of this array rotated left by [n] bytes: [1, 2, 3].rotate(1) is [2, 3, 1]. */
fun ByteArray.rotate(n: Int): ByteArray {
    if (isEmpty()) return copyOf()
    val shift = Math.floorMod(n, size)
    return copyOfRange(shift, size) + copyOfRange(0, shift)
}
