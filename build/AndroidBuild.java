// The Android half of the Maven build, run by exec-maven-plugin in `initialize` with the JDK's single-file launcher:
//   java build/AndroidBuild.java <project dir>
// 1. unzips the AARs that maven-dependency-plugin copied to target/aars/{main,test}, and their classes.jar and
//    libs/*.jar (with META-INF/*.kotlin_module) into target/classes or target/test-classes;
// 2. copies each AAR's res/ to target/aar-res and rewrites what Debian's aapt v1 (API 29) cannot read;
// 3. links src/main/res with them into target/app.ap_ (aapt package, against framework-res.apk);
// 4. writes an R class per library package with the ids aapt gave (material and appcompat hold every symbol);
// 5. copies src/main/java, less the files listed in pending-sources.txt, to target/src-main;
// 6. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static Path base, target;
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.jalnevia.strata";

    public static void main(String[] args) throws Exception {
        base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        target = base.resolve("target");
        List<Path> mainAars = unpackAll("main", target.resolve("classes"));
        unpackAll("test", target.resolve("test-classes"));
        copySources();
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        if (!Files.exists(manifest)) {
            System.out.println("AndroidBuild: no manifest yet, resources not linked");
            return;
        }
        List<Path> libRes = new ArrayList<>();
        for (Path aar : order(mainAars)) {
            Path res = aar.resolve("res");
            if (Files.isDirectory(res)) libRes.add(rewriteRes(aar.getFileName().toString(), res));
        }
        Path aaptManifest = target.resolve("AndroidManifest.xml");
        Files.writeString(aaptManifest, forAapt(Files.readString(manifest)));
        link(aaptManifest, libRes);
        writeLibraryR(mainAars);
        writeTestConfig(aaptManifest);
    }

    // ---------- 1. AARs ----------
    static List<Path> unpackAll(String scope, Path classesDir) throws IOException {
        Path from = target.resolve("aars").resolve(scope);
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(from)) return out;
        Files.createDirectories(classesDir);
        List<Path> aars;
        try (Stream<Path> s = Files.list(from)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            Path stamp = dir.resolve(".unpacked-" + scope);
            if (!Files.exists(stamp)) {
                unzip(Files.readAllBytes(aar), dir, n -> true);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path jar : jars)
                    unzip(Files.readAllBytes(jar), classesDir,
                          n -> !n.startsWith("META-INF/") || n.endsWith(".kotlin_module") || n.startsWith("META-INF/services/"));
                Files.writeString(stamp, "");
            }
            out.add(dir);
        }
        return out;
    }

    interface NameFilter { boolean keep(String name); }

    static void unzip(byte[] zip, Path to, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                Path p = to.resolve(e.getName()).normalize();
                if (!p.startsWith(to)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path aar) throws IOException {
        Path m = aar.resolve("AndroidManifest.xml");
        if (!Files.exists(m)) return null;
        Matcher x = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
        return x.find() ? x.group(1) : null;
    }

    /** Dependents first, as aapt gives the earlier -S folder precedence: material, then the rest by name. */
    static List<Path> order(List<Path> aars) {
        List<Path> out = new ArrayList<>(aars);
        out.sort(Comparator.comparingInt((Path p) -> rank(p.getFileName().toString())).thenComparing(p -> p.getFileName().toString()));
        return out;
    }

    static int rank(String n) {
        String[] first = {"material-", "media3-ui", "appcompat-", "appcompat-resources", "fragment-", "activity-", "biometric", "preference"};
        for (int i = 0; i < first.length; i++) if (n.startsWith(first[i])) return i;
        return n.startsWith("core-") ? 100 : 50;
    }

    // ---------- 2. rewrite of the AAR res for aapt v1 ----------
    static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>");
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[A-Za-z]+\")(?:\\s+format=\"[^\"]*\")?");
    static final Pattern NEW_API_DIR = Pattern.compile(".*-v(3[1-9])(-.*)?$");

    static Path rewriteRes(String name, Path res) throws IOException {
        Path out = target.resolve("aar-res").resolve(name);
        Path stamp = out.resolve("../" + name + ".done");
        if (Files.exists(stamp)) return out;
        if (Files.exists(out)) deleteTree(out);
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) if (f.toString().endsWith(".xml")) {
            Matcher m = MACRO_DEF.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            Path rel = res.relativize(f);
            String dir = rel.getParent() == null ? "" : rel.getParent().toString();
            if (NEW_API_DIR.matcher(dir).matches()) continue;
            Path dest = out.resolve(rel);
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
            String text = Files.readString(f);
            if (dir.startsWith("values")) {
                text = MACRO_DEF.matcher(text).replaceAll("");
                text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                text = PERCENT_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll("<attr $1");
                if (text.contains("<attr name=\"android:lStar\"")) {
                    text = text.replace("<attr name=\"android:lStar\"", "<attr name=\"android_lStar\"");
                    text = text.replaceFirst("<resources([^>]*)>", "<resources$1>\n    <attr name=\"android_lStar\" format=\"float\"/>");
                }
            } else {
                text = text.replace("\"@id/", "\"@+id/");
            }
            text = replaceMacros(text, macros);
            Files.writeString(dest, text);
        }
        Files.writeString(stamp, "");
        return out;
    }

    static String replaceMacros(String text, Map<String, String> macros) {
        for (int pass = 0; pass < 5 && text.contains("@macro/"); pass++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    static void deleteTree(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    // ---------- 3. aapt ----------
    static String forAapt(String manifest) {
        return manifest
            .replaceAll("\\s+android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)=\"[^\"]*\"", "")
;
    }

    static void link(Path manifest, List<Path> libRes) throws Exception {
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", FRAMEWORK));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-F", target.resolve("app.ap_").toString(), "-J", gen.toString(),
            "--output-text-symbols", target.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    // ---------- 4. library R classes ----------
    static void writeLibraryR(List<Path> aars) throws IOException {
        Map<String, String> finalIds = new LinkedHashMap<>();   // "type name" -> "int value" or "int[] {...}"
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) finalIds.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Map<String, Set<String>> byPackage = new TreeMap<>();
        Set<String> all = new TreeSet<>();
        for (Path aar : aars) {
            String pkg = packageOf(aar);
            Path rtxt = aar.resolve("R.txt");
            if (pkg == null || !Files.exists(rtxt)) continue;
            Set<String> names = byPackage.computeIfAbsent(pkg, k -> new TreeSet<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) { names.add(p[1] + " " + p[2]); all.add(p[1] + " " + p[2]); }
            }
        }
        byPackage.put("com.google.android.material", all);
        byPackage.put("androidx.appcompat", all);
        Path out = target.resolve("generated-sources/r");
        if (Files.exists(out)) deleteTree(out);
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            if (e.getKey().equals(APP_PACKAGE)) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String[] tn = key.split(" ");
                String v = finalIds.get(key);
                boolean array = tn[0].equals("styleable") && !tn[1].contains("_") && (v == null || v.startsWith("int[]"));
                String decl;
                if (v == null) decl = array ? "int[] " + tn[1] + " = {}" : "int " + tn[1] + " = 0";
                else if (v.startsWith("int[]")) decl = "int[] " + tn[1] + " = " + v.substring(6).trim();
                else decl = "int " + tn[1] + " = " + v.substring(4).trim();
                types.computeIfAbsent(tn[0], k -> new StringBuilder()).append("    public static ").append(decl).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            Path file = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }

    // ---------- 5. sources less pending-sources.txt ----------
    static void copySources() throws IOException {
        Set<String> pending = new HashSet<>();
        Path list = base.resolve("pending-sources.txt");
        if (Files.exists(list))
            for (String l : Files.readAllLines(list)) if (!l.isBlank() && !l.startsWith("#")) pending.add(l.trim());
        Path from = base.resolve("src/main/java"), to = target.resolve("src-main");
        if (Files.exists(to)) deleteTree(to);
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (pending.contains(base.relativize(f).toString())) continue;
                Path dest = to.resolve(from.relativize(f));
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest);
            }
        }
    }

    // ---------- 6. Robolectric ----------
    static void writeTestConfig(Path manifest) throws IOException {
        Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "android_merged_manifest=" + manifest + "\n"
            + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
            + "android_custom_package=" + APP_PACKAGE + "\n", StandardCharsets.UTF_8);
    }
}
