import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by maven-antrun before compiling (args: basedir, target dir, extra R packages).
 * 1. Copies every class of each support AAR's classes.jar into target/classes (test AARs into
 *    target/test-classes), and unpacks each AAR's res/ folder.
 * 2. Runs Debian's aapt over src/main/res plus the AARs' res/ folders: it writes R.java for the app,
 *    for the extra packages and for every AAR package (so that their ids are the app's) into
 *    target/generated-sources/r, and the resource package target/app-resources.ap_ that Robolectric loads.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<String> packages = new ArrayList<>(Arrays.asList(args[2].split(":")));
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        unpack(target.resolve("aar"), target.resolve("classes"), target.resolve("aar-res"), resDirs, packages);
        unpack(target.resolve("aar-test"), target.resolve("test-classes"), null, null, null);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("app-resources.ap_").toString()));
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        packages.removeIf(String::isEmpty);
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", new LinkedHashSet<>(packages)));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
    }

    /** Copies each AAR's classes into classesOut and, when resOut is given, its res/ folder. */
    static void unpack(Path aarDir, Path classesOut, Path resOut, List<Path> resDirs, List<String> packages)
            throws IOException {
        if (!Files.isDirectory(aarDir)) return;
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
            ds.forEach(aars::add);
        }
        Collections.sort(aars);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().equals("classes.jar")) {
                        copyClasses(zip.getInputStream(e), classesOut);
                    } else if (resOut != null && e.getName().startsWith("res/") && !e.isDirectory()) {
                        Path out = resOut.resolve(name).resolve(e.getName());
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        hasRes = true;
                    } else if (packages != null && e.getName().equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (hasRes) resDirs.add(resOut.resolve(name).resolve("res"));
        }
    }

    static void copyClasses(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path dest = out.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
