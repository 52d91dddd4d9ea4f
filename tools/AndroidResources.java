/*
 * Prepares Android resources and library classes for a Maven build and a Robolectric run from the
 * AARs on disk. main reads the framework's attribute names first, because unpack uses them to
 * strip what aapt cannot compile. It then unpacks every AAR, copies the app's res with a generated
 * public.xml, and runs a single aapt package over the app and all library res folders. The R.txt
 * that aapt writes is the one source of final ids: checkPinnedIds compares it with the app's
 * R.java, and writeLibraryRClasses compiles it into each library's R class. Extraction is skipped
 * per AAR once its stamp file exists, while the app resources and the aapt output are rebuilt on
 * every run.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step (run by Maven at generate-sources): turns the AARs that maven-dependency-plugin copied
 * into target/aar into what kotlinc, javac and Robolectric need, without Gradle.
 *
 * 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *    target/test-classes) and its res/ into target/aar-res, made readable for aapt v1 (API 29).
 * 2. Pins the ids of src/main/java/me/brirenor/app/R.java in a generated values/public.xml and
 *    compiles the app's and the libraries' resources with aapt into target/app-resources.ap_.
 * 3. Fails when aapt's ids differ from R.java, writes each library's R class with the final ids,
 *    and writes com/android/tools/test_config.properties for Robolectric.
 *
 * Arguments: project directory, build directory.
 */
public class AndroidResources {
    static final String APP_PACKAGE = "me.brirenor.app";
    /**
     * Framework resource APK, passed to aapt with -I and dumped for its attribute names.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the API level of a -vN qualifier, for example 31 in values-night-v31; the lookahead
     * requires a dash or the end of the name right after the digits.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?=-|$)");
    /**
     * Matches folders whose first qualifier is a language: values-fr, values-pt-rBR and
     * values-b+sr+Latn match, while values-night and drawable-hdpi do not, because the two- or
     * three-letter run must end at a dash or at the end of the name.
     */
    static final Pattern LOCALE_QUALIFIER = Pattern.compile("^[a-z]+-(b\\+[a-zA-Z+]+|[a-z]{2,3}(-r[A-Z]{2})?)(-.*)?$");
    static final Pattern ANDROID_ATTR = Pattern.compile("android:([A-Za-z_]+)");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        Set<String> frameworkAttrs = frameworkAttrs();
        Set<String> mainAars = listNames(target.resolve("aar/main"));
        List<Library> libraries = new ArrayList<>();
        for (Path aar : listFiles(target.resolve("aar/all"))) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            // An AAR counts as main when a file of the same name is also in aar/main; the others
            // go to the test classpath.
            boolean main = mainAars.contains(aar.getFileName().toString());
            libraries.add(unpack(aar, name, main, target, frameworkAttrs));
        }

        Path appRes = target.resolve("app-res");
        // Rebuilt from scratch so resources removed from src/main/res do not stay behind in the
        // copy.
        deleteTree(appRes);
        copyTree(base.resolve("src/main/res"), appRes);
        Map<String, Map<String, Integer>> pinned = readRJava(base.resolve("src/main/java/me/brirenor/app/R.java"));
        Files.createDirectories(appRes.resolve("values"));
        // public.xml goes into the copy only, so the source res folder is not written to.
        Files.writeString(appRes.resolve("values/public.xml"), publicXml(pinned, definedResources(appRes)));

        Path manifest = target.resolve("AndroidManifest.xml");
        // The ${applicationId} placeholder is replaced with the app package before aapt reads the
        // manifest.
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml"))
                .replace("${applicationId}", APP_PACKAGE));

        Path apk = target.resolve("app-resources.ap_");
        Path symbols = target.resolve("aapt-symbols");
        Path aaptJava = target.resolve("aapt-java");
        deleteTree(symbols);
        Files.createDirectories(symbols);
        Files.createDirectories(aaptJava);
        // --auto-add-overlay lets the later -S folders add new resources instead of only
        // overriding existing ones; aapt gives earlier -S folders precedence, so the app's res,
        // listed first, wins over any library's.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "-J", aaptJava.toString(), "--output-text-symbols", symbols.toString(),
                "-S", appRes.toString()));
        for (Library lib : libraries) {
            if (lib.res != null) {
                cmd.add("-S");
                cmd.add(lib.res.toString());
            }
        }
        run(cmd);

        Map<String, String> finalSymbols = readRTxt(symbols.resolve("R.txt"));
        // Checked before the library R classes are written, so any drift stops the build first.
        checkPinnedIds(pinned, finalSymbols);
        writeLibraryRClasses(libraries, finalSymbols, target);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The three keys Robolectric reads to find the manifest, the compiled resources and the
        // package of R.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static class Library {
        String name;
        boolean main;
        String packageName;
        Path res;
        /**
         * Each line holds a field type, a resource type, a name and a value, for example int
         * string app_name followed by an id.
         */
        List<String> rTxt = new ArrayList<>();
    }

    static Library unpack(Path aar, String name, boolean main, Path target, Set<String> frameworkAttrs)
            throws IOException {
        Library lib = new Library();
        lib.name = name;
        lib.main = main;
        Path classes = target.resolve(main ? "classes" : "test-classes");
        // The stamp lives inside the classes folder, so cleaning that folder also forces the AAR
        // to be extracted again.
        Path stamp = classes.resolve(".aar/" + name);
        Path res = target.resolve("aar-res/" + name + "/res");
        boolean fresh = !Files.exists(stamp);
        // Old res is removed only when extracting again; otherwise the earlier extraction is
        // reused.
        if (fresh) deleteTree(res);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // The manifest and R.txt are read on every run, even with the stamp present,
                // because the Library record is rebuilt each time.
                if (n.equals("AndroidManifest.xml")) {
                    String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    if (pm.find()) lib.packageName = pm.group(1);
                } else if (n.equals("R.txt")) {
                    String t = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    for (String line : t.split("\n")) if (!line.isBlank()) lib.rTxt.add(line.trim());
                } else if (fresh && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                    unzipJar(zip.getInputStream(e), classes);
                } else if (fresh && n.startsWith("res/")) {
                    String[] parts = n.split("/");
                    if (parts.length != 3 || !keepResDir(parts[1])) continue;
                    Path out = res.resolve(parts[1]).resolve(parts[2]);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) {
                        data = sanitizeXml(new String(data, StandardCharsets.UTF_8), frameworkAttrs)
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, data);
                }
            }
        }
        // On runs that skip extraction, this still finds the folder left by the earlier run.
        if (Files.isDirectory(res)) lib.res = res;
        if (fresh) {
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, name);
        }
        return lib;
    }

    /** aapt v1 knows API 29: folders for newer versions and for other languages are left out. */
    static boolean keepResDir(String dir) {
        // For example, values-v31 is dropped and values-v21 kept; values-fr is dropped and
        // values-night kept.
        Matcher v = VERSION_QUALIFIER.matcher(dir);
        if (v.find() && Integer.parseInt(v.group(1)) > 29) return false;
        return !LOCALE_QUALIFIER.matcher(dir).matches();
    }

    /** Rewrites what aapt v1 rejects: id tags, attributes newer than API 29, loose strings. */
    static String sanitizeXml(String xml, Set<String> frameworkAttrs) {
        // Both forms of an id tag, self-closing and with an empty body, become an item of type id.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Style items, styleable entries and attributes naming framework attributes that API 29 lacks.
        Matcher items = Pattern.compile("<item\\s+name=\"android:([A-Za-z_]+)\"[^>]*>.*?</item>|<attr\\s+name=\"android:([A-Za-z_]+)\"\\s*/>", Pattern.DOTALL)
                .matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (items.find()) {
            String attr = items.group(1) != null ? items.group(1) : items.group(2);
            // $0 puts the match back unchanged when the framework knows the attribute; otherwise
            // the whole item or attr element is removed.
            items.appendReplacement(sb, frameworkAttrs.contains(attr) ? "$0" : "");
        }
        items.appendTail(sb);
        xml = sb.toString();
        // Next come attributes on tags, removed together with the whitespace before them when the
        // framework lacks the name; xmlns:android does not match, because no whitespace comes
        // directly before its android:.
        Matcher attrs = Pattern.compile("\\s+android:([A-Za-z_]+)=\"[^\"]*\"").matcher(xml);
        sb = new StringBuilder();
        while (attrs.find()) {
            attrs.appendReplacement(sb, frameworkAttrs.contains(attrs.group(1)) ? "$0" : "");
        }
        attrs.appendTail(sb);
        xml = sb.toString();
        Matcher strings = Pattern.compile("<string(\\s[^>]*)?>(.*?)</string>", Pattern.DOTALL).matcher(xml);
        sb = new StringBuilder();
        while (strings.find()) {
            String attr = strings.group(1) == null ? "" : strings.group(1);
            String body = strings.group(2);
            // Unless the body starts with a quote, every apostrophe not already escaped gets a
            // backslash: Don't becomes Don\'t, while Don\'t stays as it is.
            if (!body.startsWith("\"")) body = body.replaceAll("(?<!\\\\)'", "\\\\'");
            long loose = Pattern.compile("%[sd]").matcher(body).results().count();
            // Two or more %s or %d placeholders without a formatted attribute get
            // formatted="false", as in "%s of %d"; a single placeholder is left alone.
            if (loose > 1 && !attr.contains("formatted")) attr += " formatted=\"false\"";
            // quoteReplacement keeps $ and backslashes in the body from being read as group
            // references.
            strings.appendReplacement(sb, Matcher.quoteReplacement("<string" + attr + ">" + body + "</string>"));
        }
        strings.appendTail(sb);
        return sb.toString();
    }

    static Set<String> frameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // Each attribute appears in the dump on a line like spec resource 0x... android:attr/name.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = spec.matcher(line);
                if (m.find()) attrs.add(m.group(1));
            }
        }
        p.waitFor();
        // An empty set would make sanitizeXml strip every android: attribute, so the build fails
        // here instead.
        if (attrs.isEmpty()) throw new IllegalStateException("no attributes read from " + FRAMEWORK);
        return attrs;
    }

    /** type -> (R field name -> id) from the app's hand-kept R.java. */
    static Map<String, Map<String, Integer>> readRJava(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> out = new LinkedHashMap<>();
        // The current type is the last static final class line seen; fields before the first such
        // line are ignored.
        Pattern cls = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = field.matcher(line);
            if (f.find() && type != null) {
                // Parsed unsigned so ids with the top bit set do not overflow int; only hex
                // initializers match the field pattern.
                out.computeIfAbsent(type, k -> new LinkedHashMap<>())
                        .put(f.group(1), Integer.parseUnsignedInt(f.group(2).substring(2), 16));
            }
        }
        return out;
    }

    /** type -> (R field name -> resource name) of what the app's res folder defines. */
    static Map<String, Map<String, String>> definedResources(Path res) throws IOException {
        Map<String, Map<String, String>> out = new HashMap<>();
        Pattern element = Pattern.compile("<(string|color|dimen|bool|integer|style|plurals|attr|string-array|integer-array|array|item)\\s+([^>]*?)/?>");
        Pattern nameAttr = Pattern.compile("name=\"([^\"]+)\"");
        Pattern typeAttr = Pattern.compile("type=\"([^\"]+)\"");
        for (Path dir : listFiles(res)) {
            String folder = dir.getFileName().toString();
            // The resource type is the folder name up to its first dash: drawable-hdpi gives
            // drawable.
            String kind = folder.split("-")[0];
            for (Path file : listFiles(dir)) {
                if (!kind.equals("values")) {
                    // Outside values, each file defines one resource named after the file without
                    // its extension: ic_x.png gives drawable ic_x.
                    String fileName = file.getFileName().toString().replaceFirst("\\..*$", "");
                    out.computeIfAbsent(kind, k -> new HashMap<>()).put(fileName, fileName);
                    continue;
                }
                if (file.getFileName().toString().equals("public.xml")) continue;
                Matcher m = element.matcher(Files.readString(file));
                while (m.find()) {
                    String tag = m.group(1);
                    Matcher n = nameAttr.matcher(m.group(2));
                    if (!n.find()) continue;
                    String t = switch (tag) {
                        // Both array kinds share the R type array; an item without a type, such as
                        // a style entry, defines nothing and is skipped.
                        case "string-array", "integer-array" -> "array";
                        case "item" -> {
                            Matcher ty = typeAttr.matcher(m.group(2));
                            yield ty.find() ? ty.group(1) : null;
                        }
                        default -> tag;
                    };
                    if (t != null) {
                        // Keyed by the R field name, in which dots become underscores: style
                        // Theme.App is field Theme_App.
                        out.computeIfAbsent(t, k -> new HashMap<>()).put(n.group(1).replace('.', '_'), n.group(1));
                    }
                }
            }
        }
        return out;
    }

    /** Pins every R.java id that the res folder defines; the others are left to aapt. */
    static String publicXml(Map<String, Map<String, Integer>> pinned, Map<String, Map<String, String>> defined) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        pinned.forEach((type, fields) -> fields.forEach((field, id) -> {
            // For example, style field Theme_App becomes a public entry with name Theme.App and
            // the id from R.java; a field with no matching resource gets no entry.
            String name = defined.getOrDefault(type, Map.of()).get(field);
            if (name != null) {
                sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            }
        }));
        return sb.append("</resources>\n").toString();
    }

    /** "type name" -> value text, as aapt writes R.txt. */
    static Map<String, String> readRTxt(Path rTxt) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // A limit of 4 keeps an int[] value such as { 0x..., 0x... } whole in the last part;
            // shorter lines are ignored.
            String[] p = line.trim().split(" ", 4);
            if (p.length == 4) out.put(p[1] + " " + p[2], p[3]);
        }
        return out;
    }

    static void checkPinnedIds(Map<String, Map<String, Integer>> pinned, Map<String, String> symbols) {
        List<String> drift = new ArrayList<>();
        pinned.forEach((type, fields) -> fields.forEach((field, id) -> {
            String actual = symbols.get(type + " " + field);
            // Only fields that aapt also produced are compared, and every drift is collected
            // before one exception lists them all.
            if (actual != null && Integer.parseUnsignedInt(actual.substring(2), 16) != id) {
                drift.add(type + "/" + field + ": R.java " + String.format("0x%08x", id) + ", aapt " + actual);
            }
        }));
        if (!drift.isEmpty()) throw new IllegalStateException("resource ids drifted from R.java:\n" + String.join("\n", drift));
    }

    /** Library code reads its own R class at run time; each gets the final ids of the merged table. */
    static void writeLibraryRClasses(List<Library> libraries, Map<String, String> symbols, Path target)
            throws IOException {
        Map<String, Set<String>> mainPackages = new TreeMap<>();
        Map<String, Set<String>> testPackages = new TreeMap<>();
        for (Library lib : libraries) {
            // Libraries without a package or R.txt are skipped, as is the app package, whose R is
            // the hand-kept R.java; AARs that share a package merge their lines into one sorted
            // set, so identical lines appear once.
            if (lib.packageName == null || lib.rTxt.isEmpty() || lib.packageName.equals(APP_PACKAGE)) continue;
            (lib.main ? mainPackages : testPackages).computeIfAbsent(lib.packageName, k -> new TreeSet<>()).addAll(lib.rTxt);
        }
        // A package in both sets is compiled only for main, since the test classpath also holds
        // the main classes.
        testPackages.keySet().removeAll(mainPackages.keySet());
        compileRClasses(mainPackages, symbols, target.resolve("generated-r/main"), target.resolve("classes"));
        compileRClasses(testPackages, symbols, target.resolve("generated-r/test"), target.resolve("test-classes"));
    }

    static void compileRClasses(Map<String, Set<String>> packages, Map<String, String> symbols, Path src, Path out)
            throws IOException {
        deleteTree(src);
        List<File> files = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : packages.entrySet()) {
            Map<String, List<String>> byType = new TreeMap<>();
            for (String line : e.getValue()) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String value = symbols.get(p[1] + " " + p[2]);
                // A symbol missing from the merged table falls back to 0, or to an empty array for
                // int[] fields.
                if (value == null) value = p[0].equals("int[]") ? "{ }" : "0";
                byType.computeIfAbsent(p[1], k -> new ArrayList<>())
                        .add("    public static " + p[0] + " " + p[2] + " = " + value + ";");
            }
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            byType.forEach((type, fields) -> {
                sb.append("  public static final class ").append(type).append(" {\n");
                fields.forEach(f -> sb.append(f).append('\n'));
                sb.append("  }\n");
            });
            sb.append("}\n");
            Path file = src.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
            files.add(file.toFile());
        }
        if (files.isEmpty()) return;
        Files.createDirectories(out);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", out.toString(), "-nowarn", "--release", "17"),
                    null, fm.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) throw new IllegalStateException("library R classes did not compile");
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        ZipEntry e;
        while ((e = z.getNextEntry()) != null) {
            // META-INF keeps the .kotlin_module files that kotlinc needs to find top-level functions.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            // Entries whose normalized path would fall outside out, such as ../x, are skipped.
            Path f = out.resolve(e.getName()).normalize();
            if (!f.startsWith(out)) continue;
            Files.createDirectories(f.getParent());
            // Copies only the current entry; a file already written by an earlier jar is replaced.
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> listFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted so AARs and resource folders are always handled in the same order; a missing
            // folder gives an empty list.
            return s.sorted().collect(Collectors.toList());
        }
    }

    static Set<String> listNames(Path dir) throws IOException {
        return listFiles(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                // Files.walk lists a folder before its contents, so each folder exists before its
                // files are copied.
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before the folders that hold them.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
