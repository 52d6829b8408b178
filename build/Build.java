// The build step that Android's Gradle plugin does, run by maven-antrun-plugin before the compile:
// AppIntro rewritten to AndroidX by Jetifier, each AAR's classes unpacked onto the class path,
// aapt run over the app's and the AARs' resources, and the view binding classes written.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Everything runs in main, with paths relative to the working directory, so it must start in the
 * project root with target/aar and target/testaar already filled; listFiles returns null for a
 * missing directory and the loop would then throw.
 */
public class Build {
    static final Path TARGET = Path.of("target");

    public static void main(String[] args) throws Exception {
        // The base aapt command: -m writes R.java under -J target/gen, and -F writes the packed
        // resources that the tests load. src/main/res comes before every AAR directory added
        // below, so its resources win on a clash. --auto-add-overlay lets resources found only in
        // those later directories be added.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/gen", "-F", "target/resources.ap_", "-S", "src/main/res"));
        // Package names from the AAR manifests, passed as --extra-packages so that aapt also
        // writes an R class in each library's own package.
        List<String> packages = new ArrayList<>();
        // Jars from aar go onto the main class path and jars from testaar onto the test class
        // path; only aar manifests add to packages.
        for (String dir : List.of("aar", "testaar")) {
            for (File aar : TARGET.resolve(dir).toFile().listFiles()) {
                // The AppIntro AAR is rewritten into target/appintro-androidx.aar and the rest of
                // the loop reads that copy, so its resources land under
                // target/res/appintro-androidx.aar.
                if (aar.getName().startsWith("appintro")) {
                    File jetified = TARGET.resolve("appintro-androidx.aar").toFile();
                    Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                            false, false, true, false, false, null)
                            .transform2(Set.of(new FileMapping(aar, jetified)), true, false);
                    aar = jetified;
                }
                Path classes = TARGET.resolve(dir.equals("aar") ? "classes" : "test-classes");
                // Each AAR gets its own resource tree, named after its file, so that AARs don't
                // overwrite each other's resources.
                Path res = TARGET.resolve("res").resolve(aar.getName());
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        // && binds tighter than ||, so this matches classes.jar or any .jar under
                        // libs/. Later jars overwrite files at the same path.
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                            unjar(zip.getInputStream(entry), classes);
                        } else if (name.startsWith("res/") && !entry.isDirectory()) {
                            // Entry names keep their res/ prefix, so files land in
                            // target/res/<aar>/res/..., which is the directory that is added to
                            // aapt below.
                            copy(zip.getInputStream(entry), res.resolve(name));
                        } else if (name.equals("AndroidManifest.xml") && dir.equals("aar")) {
                            // The manifest is read as text, and the regex takes the first package
                            // attribute: package="a.b_c" gives a.b_c. A manifest with no match
                            // adds nothing.
                            String manifest = new String(zip.getInputStream(entry).readAllBytes());
                            Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(manifest);
                            if (m.find()) packages.add(m.group(1));
                        }
                    }
                }
                // Only AARs that held resource files add an -S; one with none never creates the
                // directory.
                if (Files.isDirectory(res.resolve("res"))) aapt.addAll(List.of("-S", res.resolve("res").toString()));
            }
        }
        // The names are joined with ':', so [a.b, c.d] becomes "a.b:c.d".
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        // The -J directory has to exist before aapt writes into it.
        Files.createDirectories(TARGET.resolve("gen"));
        // aapt prints to this build's console. A non-zero exit ends the build here, before the
        // test config and the binding classes are written.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads this properties file from the test class path to find the resource
        // APK. The absolute path keeps it valid whatever directory the tests run from.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath() + "\n");

        // One binding class is written per app layout file. Layouts inside the AARs get none.
        for (File layout : new File("src/main/res/layout").listFiles()) writeBinding(layout);
    }

    static void unjar(InputStream in, Path into) throws Exception {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // Files.copy on a ZipInputStream stops at the end of the current entry, so each file
            // gets only its own bytes. Directory entries are skipped because copy creates the
            // parent directories.
            if (!entry.isDirectory()) copy(jar, into.resolve(entry.getName()));
        }
    }

    /**
     * Parent directories are created first because Files.copy does not create them.
     * REPLACE_EXISTING lets reruns and duplicate paths overwrite.
     */
    static void copy(InputStream in, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The class that Android's view binding makes of a layout: a field for each view with an id. */
    static void writeBinding(File layout) throws Exception {
        String xml = Files.readString(layout.toPath()), name = layout.getName().replace(".xml", "");
        String binding = camel(name, true) + "Binding", fields = "", finds = "";
        // The root tag is the first '<' followed by a letter, which skips <?xml ...?> and <!-- -->
        // comments. A file with no tag makes root.group throw.
        Matcher root = Pattern.compile("<([A-Za-z][\\w.]*)").matcher(xml);
        root.find();
        // Matches any tag, the root included, whose own attributes hold android:id="@+id/...". Ids
        // written as @id/ without the plus are not matched. For example, <Button
        // android:id="@+id/tv_cong"> gives the field android.widget.Button tvCong.
        Matcher view = Pattern.compile("<([\\w.]+)[^<>]*?android:id=\"@\\+id/(\\w+)\"").matcher(xml);
        while (view.find()) {
            fields += "public final " + type(view.group(1)) + " " + camel(view.group(2), false) + ";\n";
            finds += camel(view.group(2), false) + " = root.findViewById(R.id." + view.group(2) + ");\n";
        }
        Path file = TARGET.resolve("gen/com/obravik/app/databinding/" + binding + ".java");
        Files.createDirectories(file.getParent());
        // The placeholders are %1$s the class name, %2$s the root type, %3$s the fields, %4$s the
        // findViewById lines and %5$s the layout name. inflate always inflates unattached and adds
        // the view to parent itself only when attachToParent is true.
        Files.writeString(file, """
package com.obravik.app.databinding;
import android.view.*;
import com.obravik.app.R;
public final class %1$s {
private final %2$s root;
%3$s
private %1$s(%2$s root) {
this.root = root;
%4$s}
public %2$s getRoot() { return root; }
public static %1$s inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }
public static %1$s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
View root = inflater.inflate(R.layout.%5$s, parent, false);
if (attachToParent) parent.addView(root);
return new %1$s((%2$s) root);
}
}
""".formatted(binding, type(root.group(1)), fields, finds, name));
    }

    /**
     * "TextView" becomes android.widget.TextView, "View" becomes android.view.View, and a dotted
     * tag such as androidx.recyclerview.widget.RecyclerView is kept as is.
     */
    static String type(String tag) {
        return tag.contains(".") ? tag : tag.equals("View") ? "android.view.View" : "android.widget." + tag;
    }

    /**
     * Splits on '_' and upper-cases the first letter of each part, skipping the first part unless
     * upper is set: tv_lcd becomes tvLcd, and item_app with upper becomes ItemApp. An empty part,
     * as from "_a" or "a__b", makes charAt(0) throw.
     */
    static String camel(String name, boolean upper) {
        StringBuilder out = new StringBuilder();
        for (String part : name.split("_")) {
            out.append(upper || out.length() > 0 ? Character.toUpperCase(part.charAt(0)) : part.charAt(0))
                    .append(part.substring(1));
        }
        return out.toString();
    }
}
