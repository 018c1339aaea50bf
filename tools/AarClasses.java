// Build helper: copies the classes.jar contents of each AAR into a class folder, since Maven
// puts no AAR on a class path. Arguments: pairs of <class folder> <AAR class path>.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class AarClasses {
    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path dest = Paths.get(args[i]);
            for (String aar : args[i + 1].split(File.pathSeparator)) {
                if (!aar.endsWith(".aar")) continue;
                try (ZipFile zip = new ZipFile(aar)) {
                    ZipEntry classes = zip.getEntry("classes.jar");
                    if (classes == null) continue;
                    ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes));
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        Path out = dest.resolve(e.getName());
                        Files.createDirectories(out.getParent());
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
