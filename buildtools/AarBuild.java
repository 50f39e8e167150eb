/*
 * Prepares an Android project's dependencies before compilation. First the jetifier Processor
 * rewrites the AARs named from the third argument on into target/aar-jetified. Then every AAR in
 * target/aar is unpacked, using the rewritten copy when one exists, and its .class entries go into
 * target/classes. The AARs in target/aar-test go the same way into target/test-classes. While the
 * AARs are unpacked, one aapt command line grows with each AAR's res directory and package; aapt
 * runs once at the end, and a properties file pointing at the manifest and the resource apk is
 * written last.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build-time helper, run by the Maven build at generate-sources:
 * rewrites the android.support.* references of the named AARs to androidx (jetifier), unpacks every AAR,
 * puts the classes of the app's AARs into target/classes and those of the test AARs into target/test-classes,
 * runs Debian's aapt over the app's manifest, res/ and assets with the AARs' res/ (R sources and the resource apk),
 * and writes Robolectric's test_config.properties.
 * Arguments: basedir frameworkResApk aar-to-jetify...
 */
public class AarBuild {
    public static void main(String[] args) throws Exception {
        // args[0] is the project directory, args[1] is passed to aapt as -I, and every argument
        // from index 2 on is an AAR file name inside target/aar.
        File base = new File(args[0]);
        File target = new File(base, "target");
        File jetified = new File(target, "aar-jetified");
        jetified.mkdirs();
        Set<FileMapping> mappings = new HashSet<>();
        for (int i = 2; i < args.length; i++) {
            File in = new File(target, "aar/" + args[i]);
            // The output keeps the input's file name, which is how the unpacking loop later finds
            // a rewritten copy by name alone.
            mappings.add(new FileMapping(in, new File(jetified, in.getName())));
        }
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // This must finish before the loop below, which checks whether each AAR has a file in
        // aar-jetified.
        processor.transform2(mappings, true, false);

        // The app's own res directory is the first -S; each AAR's res is appended after it in the
        // sorted order of the AAR files.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "-I", args[1],
                "-A", new File(base, "src/main/assets").getPath(),
                "-J", new File(target, "generated-sources/r").getPath(),
                "-F", new File(target, "resources.apk").getPath(),
                "-S", new File(base, "src/main/res").getPath()));
        List<String> packages = new ArrayList<>();
        File[] aars = new File(target, "aar").listFiles();
        // File.listFiles gives no fixed order, so sorting keeps the -S order and the package list
        // the same from run to run.
        Arrays.sort(aars);
        for (File aar : aars) {
            File jetifiedAar = new File(jetified, aar.getName());
            // Each AAR gets its own directory named without the extension, e.g. core-1.0.aar
            // unpacks to target/aars/core-1.0.
            File dir = new File(target, "aars/" + aar.getName().replace(".aar", ""));
            unzip(jetifiedAar.exists() ? jetifiedAar : aar, dir);
            // An AAR without classes.jar adds no classes, since extractJar returns at once.
            extractJar(new File(dir, "classes.jar"), new File(target, "classes"));
            if (new File(dir, "res").isDirectory()) {
                aapt.add("-S");
                aapt.add(new File(dir, "res").getPath());
                // Takes the first package="..." attribute of the AAR's manifest, e.g.
                // package="androidx.appcompat" gives androidx.appcompat.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(
                        Files.readAllBytes(new File(dir, "AndroidManifest.xml").toPath()), StandardCharsets.UTF_8));
                // androidx.cardview keeps the R.java of the first commit
                if (m.find() && !m.group(1).equals("androidx.cardview")) {
                    // Each collected package is later passed to --extra-packages, so aapt writes
                    // an R class under that package too.
                    packages.add(m.group(1));
                }
            }
        }
        File[] testAars = new File(target, "aar-test").listFiles();
        // listFiles returns null when target/aar-test is missing; the loop then runs over an empty
        // array. Test AARs add nothing to the aapt command.
        for (File aar : testAars == null ? new File[0] : testAars) {
            File dir = new File(target, "aars-test/" + aar.getName().replace(".aar", ""));
            unzip(aar, dir);
            extractJar(new File(dir, "classes.jar"), new File(target, "test-classes"));
        }
        aapt.add("--extra-packages");
        // The packages are joined with colons, e.g. [a.b, c.d] becomes "a.b:c.d"; with no packages
        // the flag gets an empty string.
        aapt.add(String.join(":", packages));
        new File(target, "generated-sources/r").mkdirs();
        // inheritIO sends aapt's output to this process's console; a non-zero exit code stops the
        // build with an exception.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // This class-path location is where Robolectric looks for the manifest, resource apk and
        // package of the app under test.
        File config = new File(target, "test-classes/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // Absolute paths keep the entries valid whatever the tests' working directory is.
        Files.write(config.toPath(), ("android_merged_manifest=" + new File(base, "src/main/AndroidManifest.xml").getAbsolutePath()
                + "\nandroid_resource_apk=" + new File(target, "resources.apk").getAbsolutePath()
                + "\nandroid_custom_package=de.pelmelin.scanviewapp\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void unzip(File zip, File dir) throws IOException {
        // unzip writes every entry, directories and non-class files included; extractJar keeps
        // only classes.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                write(in, e, dir);
            }
        }
    }

    private static void extractJar(File jar, File dir) throws IOException {
        if (!jar.exists()) {
            return;
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Other jar content, such as META-INF files, is skipped.
                if (e.getName().endsWith(".class")) {
                    write(in, e, dir);
                }
            }
        }
    }

    private static void write(InputStream in, ZipEntry e, File dir) throws IOException {
        // The entry name is appended to dir unchanged, so an entry like a/b/C.class lands in
        // dir/a/b/C.class.
        File out = new File(dir, e.getName());
        if (e.isDirectory()) {
            out.mkdirs();
            return;
        }
        // Parent directories are created here because a zip need not list a directory entry before
        // the files inside it.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // ZipInputStream signals end of stream at the end of the current entry, so only this
            // entry's bytes are copied; an existing file is overwritten.
            in.transferTo(os);
        }
    }
}
