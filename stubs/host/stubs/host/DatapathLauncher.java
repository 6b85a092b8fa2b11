package stubs.host;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Host side of the datapath stand-in (stubs.dp.Datapath): writes a launcher named libdp.so that runs it in a JVM
 * into a new temp dir and makes that dir the app's nativeLibraryDir, where DpLauncher and the "-D" callers find dp.
 */
public class DatapathLauncher {

    public static File install(Context context) throws IOException {
        File dir = Files.createTempDirectory("dp").toFile();
        File launcher = new File(dir, "libdp.so");
        Files.writeString(launcher.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + System.getProperty("java.class.path") + "' -Ddp.dir='" + dir + "' stubs.dp.Datapath \"$@\"\n");
        if (!launcher.setExecutable(true)) {
            throw new IOException("cannot make " + launcher + " executable");
        }
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        return dir;
    }
}
