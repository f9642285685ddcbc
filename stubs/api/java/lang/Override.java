/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package java.lang;

public @interface Override {
}
