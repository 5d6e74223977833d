import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR on a class path, so this merges the classes of every AAR in a
 * folder (classes.jar and libs/*.jar) into one class folder. Given a resource folder and an args
 * file, it also copies each AAR's res/ there (in the form Debian's aapt v1 reads) and writes the
 * aapt arguments that make the R classes of the AARs' packages.
 * Usage: java MergeAars.java AAR_DIR CLASSES_OUT [RES_OUT AAPT_ARGS_FILE]
 */
public class MergeAars {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    private static final Pattern LSTAR = Pattern.compile("\\s*<(item|attr) name=\"android:lStar\"\\s*(/>|>[^<]*</(item|attr)>)");

    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]);
        Path classesOut = Paths.get(args[1]);
        // With fewer than four arguments resOut is null, which skips the manifest and res branches
        // and the final write.
        Path resOut = args.length > 3 ? Paths.get(args[2]) : null;
        List<Path> aars = new ArrayList<>();
        try (Stream<Path> files = Files.list(aarDir)) {
            // Sorting fixes the order, and Files.write replaces existing files, so a class found
            // in two AARs keeps the copy from the later name.
            files.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        TreeSet<String> packages = new TreeSet<>();
        StringBuilder resArgs = new StringBuilder();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            boolean hasRes = false;
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        // The outer stream sits on this entry, so unjar reads only the nested
                        // jar's bytes.
                        unjar(zip, classesOut);
                    } else if (resOut != null && path.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    } else if (resOut != null && path.startsWith("res/")) {
                        byte[] data = zip.readAllBytes();
                        if (path.startsWith("res/values") && path.endsWith(".xml")) {
                            String xml = new String(data, StandardCharsets.UTF_8);
                            // Each self-closing id element becomes an item of type id with the
                            // same name, then every android:lStar item or attr is removed along
                            // with the whitespace before it.
                            xml = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                            xml = LSTAR.matcher(xml).replaceAll("");
                            data = xml.getBytes(StandardCharsets.UTF_8);
                        }
                        Path target = resOut.resolve(name).resolve(path);
                        Files.createDirectories(target.getParent());
                        Files.write(target, data);
                        hasRes = true;
                    }
                }
            }
            // resOut is non-null here, since hasRes is set only in the res branch.
            if (hasRes) resArgs.append(" -S ").append(resOut.resolve(name).resolve("res"));
        }
        if (resOut != null) {
            // With packages a.b and c.d and an AAR x holding resources, this gives
            // --extra-packages a.b:c.d -S RES_OUT/x/res.
            String line = "--extra-packages " + String.join(":", packages) + resArgs;
            Files.writeString(Paths.get(args[3]), line);
        }
    }

    private static void unjar(InputStream in, Path out) throws IOException {
        // Left unclosed, since closing it would close the caller's AAR stream.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String path = entry.getName();
            // Skipping jar manifests, signature files and module-info.class keeps per-jar signing
            // data and module descriptors out of the merged folder.
            if (entry.isDirectory() || path.equals("META-INF/MANIFEST.MF") || path.endsWith(".SF")
                    || path.endsWith(".RSA") || path.endsWith("module-info.class")) continue;
            Path target = out.resolve(path);
            Files.createDirectories(target.getParent());
            Files.write(target, jar.readAllBytes());
        }
    }
}
