package consent;

abstract class HashUtil {
    // Scrambles the bits of a hash code with the MurmurHash3 mixing constants.
    static int mixHashCode(int i) {
        // Each long product is truncated back to int, which matches 32-bit wrapping
        // multiplication.
        return (int) (Integer.rotateLeft((int) (((long) i) * -862048943), 15) * 461845907L);
    }
}
