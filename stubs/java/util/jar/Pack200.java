/*
 * Stand-in for java.util.jar.Pack200, which left the JDK in Java 14. The IzPack 4.3.5 compiler
 * always asks for a packer and its properties; it packs only jars marked <pack200/>, which the
 * example installer does not use. Compiled and loaded with --patch-module java.base, at build
 * time only.
 */
package java.util.jar;

import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200 {
    private Pack200() {
    }

    public static Packer newPacker() {
        final SortedMap<String, String> properties = new TreeMap<String, String>();
        return new Packer() {
            public SortedMap<String, String> properties() {
                return properties;
            }

            // Always throws UnsupportedOperationException here, unlike the JDK's Packer, which
            // writes the jar to out as a Pack200 stream.
            public void pack(JarFile in, OutputStream out) {
                throw new UnsupportedOperationException("Pack200 is not available on this JDK: do not mark jars <pack200/>");
            }
        };
    }

    public interface Packer {
        SortedMap<String, String> properties();

        void pack(JarFile in, OutputStream out) throws java.io.IOException;
    }
}
