package noxid.fox.sckit;

/**
 * Stand-in for the protection runtime that held the hidden method bodies. It is not here: loadLibrary() does
 * nothing, and invoke() throws, naming the id of a body that is not written yet. It goes with its last caller.
 */
public final class VMPPBridge {
    private VMPPBridge() {}

    public static void loadLibrary() {}

    public static Object invoke(int id, Object... args) {
        throw new UnsupportedOperationException("hidden method body " + id + " is not written yet");
    }
}
