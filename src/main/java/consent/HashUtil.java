package consent;

abstract class HashUtil {
    // Scrambles the bits of a hash code with the MurmurHash3 mixing constants.
    static int mixHashCode(int i) {
        return Integer.rotateLeft(i * -862048943, 15) * 461845907;
    }
}
