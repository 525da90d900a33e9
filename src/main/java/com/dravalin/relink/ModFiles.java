package com.dravalin.relink;

import com.github.junrar.Archive;
import com.github.junrar.ArchiveOptions;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.rarfile.HostSystem;
import com.github.junrar.rarfile.rar5.Rar5BaseBlock;
import com.github.junrar.rarfile.rar5.Rar5MainHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ModFiles {
    enum Reason {FORMAT, NO_PAYLOAD, SEARCH_LIMIT, UNSAFE_PATH, SOURCE_TARGET, UNSUPPORTED_RAR}

    static final int MAX_DEPTH = 8;
    static final int MAX_SEARCH = 32768;

    private ModFiles() {
    }

    static final class Problem extends IOException {
        final Reason reason;
        Problem(Reason reason) {
            super(reason.name());
            this.reason = reason;
        }
    }

    static boolean accepts(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".zip") || lower.endsWith(".rar") || lower.endsWith(".nro") || patch(lower);
    }

    private static boolean patch(String name) {
        return name.endsWith(".ips") || name.endsWith(".ips32") || name.endsWith(".pchtxt");
    }

    private static boolean part(String name) {
        return name.equalsIgnoreCase("romfs") ||
           name.equalsIgnoreCase("exefs") ||
           name.equalsIgnoreCase("nativeNX");
    }

    private static boolean hidden(String name) {
        return name.startsWith(".") || name.equalsIgnoreCase("__MACOSX");
    }

    // Normalizes an entry path and rejects absolute, drive-qualified or escaping paths.
    private static String archivePath(String path) throws IOException {
        String value = path.replace('\\', '/');
        if (value.startsWith("/") || value.indexOf(':') >= 0 || value.indexOf('\u0000') >= 0) {
            throw new Problem(Reason.UNSAFE_PATH);
        }
        StringBuilder result = new StringBuilder();
        for (String part : value.split("/")) {
            if (part.equals("..")) throw new Problem(Reason.UNSAFE_PATH);
            if (part.isEmpty() || part.equals(".")) continue;
            if (result.length() > 0) result.append('/');
            result.append(part);
        }
        return result.toString();
    }

    static List<String> roots(File source) throws IOException {
        if (source.isDirectory()) {
            if (part(source.getName())) return Collections.singletonList("");
            List<String> result = new ArrayList<>();
            List<File> pending = new ArrayList<>();
            List<Integer> depths = new ArrayList<>();
            pending.add(source);
            depths.add(0);
            String base = source.getCanonicalPath();
            int count = 0;
            for (int i = 0; i < pending.size(); i++) {
                File folder = pending.get(i);
                File[] children = folder.listFiles();
                if (children == null) throw new IOException("Cannot read " + folder.getName());
                if (children.length + count > MAX_SEARCH) throw new Problem(Reason.SEARCH_LIMIT);
                count += children.length;
                Arrays.sort(children);
                for (File child : children) {
                    if (!hidden(child.getName()) && Files.isSymbolicLink(child.toPath())) {
                        throw new Problem(Reason.UNSAFE_PATH);
                    }
                }
                boolean payload = false;
                for (File child : children) {
                    if (child.isDirectory() && part(child.getName())) payload = true;
                }
                if (payload) {
                    result.add(relative(base, folder.getCanonicalPath()));
                } else if (depths.get(i) + 1 < MAX_DEPTH) {
                    for (File child : children) {
                        if (!child.isDirectory() || hidden(child.getName())) continue;
                        if (!within(base, child.getCanonicalPath())) throw new Problem(Reason.UNSAFE_PATH);
                        pending.add(child);
                        depths.add(depths.get(i) + 1);
                    }
                }
            }
            if (result.isEmpty()) throw new Problem(Reason.NO_PAYLOAD);
            return result;
        }
        if (!source.isFile() || !accepts(source.getName())) throw new Problem(Reason.FORMAT);
        String extension = extension(source.getName());
        if (extension.equals(".rar")) return rarRoots(source);
        if (!extension.equals(".zip")) return Collections.singletonList("");

        Set<String> payloads = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(source)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int seen = 0;
            while (entries.hasMoreElements()) {
                if (++seen > MAX_SEARCH) throw new Problem(Reason.SEARCH_LIMIT);
                ZipEntry entry = entries.nextElement();
                String[] parts = archivePath(entry.getName()).split("/");
                int ancestors = entry.isDirectory() ? parts.length : parts.length - 1;
                String root = "";
                for (int j = 0; j < ancestors && j < MAX_DEPTH && !hidden(parts[j]); j++) {
                    if (part(parts[j])) {
                        payloads.add(root);
                        break;
                    }
                    root = root.isEmpty() ? parts[j] : root + "/" + parts[j];
                }
            }
        }
        return normalizedRoots(payloads);
    }

    private static boolean within(String root, String child) {
        return child.equals(root) || child.startsWith(root + File.separator);
    }

    private static String relative(String root, String child) {
        return child.equals(root) ? "" :
            child.substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    private static List<String> rarRoots(File source) throws IOException {
        Set<String> payloads = new LinkedHashSet<>();
        try (Archive archive = openRar(source)) {
            List<FileHeader> headers = archive.getFileHeaders();
            if (archive.hasBrokenHeaders()) throw new Problem(Reason.UNSUPPORTED_RAR);
            if (headers.size() > MAX_SEARCH) throw new Problem(Reason.SEARCH_LIMIT);
            validateRar(archive, headers);
            for (FileHeader header : headers) {
                String[] parts = archivePath(header.getFileName()).split("/");
                int ancestors = header.isDirectory() ? parts.length : parts.length - 1;
                String root = "";
                for (int j = 0; j < ancestors && j < MAX_DEPTH && !hidden(parts[j]); j++) {
                    if (part(parts[j])) {
                        payloads.add(root);
                        break;
                    }
                    root = root.isEmpty() ? parts[j] : root + "/" + parts[j];
                }
            }
        } catch (Problem rethrow) {
            throw rethrow;
        } catch (Exception problem) {
            throw new IOException("Cannot read RAR archive", problem);
        }
        return normalizedRoots(payloads);
    }

    private static Archive openRar(File source) throws Exception {
        Archive archive = new Archive(source,
            ArchiveOptions.builder().maxDictionarySize(1 << 28).build());
        try {
            if (archive.getFormat() == null || archive.isPasswordProtected() ||
                    archive.getMainHeader() != null && archive.getMainHeader().isMultiVolume()) {
                throw new Problem(Reason.UNSUPPORTED_RAR);
            }
            for (BaseBlock block : archive.getHeaders()) {
                if (block instanceof Rar5MainHeader && ((Rar5MainHeader) block).isVolume() ||
                        block instanceof Rar5BaseBlock && ((Rar5BaseBlock) block).isSplitAfter()) {
                    throw new Problem(Reason.UNSUPPORTED_RAR);
                }
            }
            return archive;
        } catch (Exception e) {
            archive.close();
            throw e;
        }
    }

    private static void validateRar(Archive archive, List<FileHeader> headers) throws IOException {
        for (FileHeader header : headers) {
            if (header.isEncrypted() || header.isSplitBefore() || header.isSplitAfter() ||
                    header.getRedirection() != null || header.isUnpSizeUnknown()) {
                throw new Problem(Reason.UNSUPPORTED_RAR);
            }
            if ((header.getFileAttr() & 0x0400) != 0) throw new Problem(Reason.UNSUPPORTED_RAR);
            if (archivePath(header.getFileName()).isEmpty()) {
                throw new Problem(Reason.UNSAFE_PATH);
            }
            if (header.getHostOS() == HostSystem.unix) {
                int type = header.getFileAttr() & 0xF000;
                if (type != 0 && type != 0x8000 && type != 0x4000) {
                    throw new Problem(Reason.UNSUPPORTED_RAR);
                }
                if ((type == 0x4000) != header.isDirectory()) {
                    throw new Problem(Reason.UNSUPPORTED_RAR);
                }
            }
        }
    }

    static String safeName(String original) {
        String base = original.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        String suffix = "";
        String name = base.replaceAll("[. ]+$", "");
        if (name.isEmpty()) name = "mod";
        if (name.startsWith(".") || name.startsWith("_")) name = "mod-" + name;
        if (!name.equals(original) || name.getBytes(StandardCharsets.UTF_8).length > 127) {
            suffix = "-" + hash(original);
        }
        int budget = 127 - suffix.length();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int codePoint = name.codePointAt(i);
            String text = new String(Character.toChars(codePoint));
            int size = text.getBytes(StandardCharsets.UTF_8).length;
            if (size > budget) break;
            result.append(text);
            budget -= size;
            i += Character.charCount(codePoint);
        }
        return result + suffix;
    }

    private static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").
                digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 6; i++) result.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static String install(File source, String root, File modsRoot, Copier copier) throws IOException {
        if (!roots(source).contains(root)) throw new Problem(Reason.NO_PAYLOAD);
        String extension = extension(source.getName());
        String raw = source.isFile() && !extension.equals(".zip") && !extension.equals(".rar") ?
            source.getName() : source.getName().replaceAll("(?i)\\.(zip|rar)$", "");
        if (!root.isEmpty()) {
            raw = root.substring(root.lastIndexOf('/') + 1);
        } else if (source.isDirectory() && part(source.getName()) && source.getParentFile() != null) {
            raw = source.getParentFile().getName() + "-" + source.getName();
        }
        String name = safeName(raw);

        File target = new File(modsRoot, name);
        String sourcePath = source.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (within(sourcePath, targetPath) || within(targetPath, sourcePath)) {
            throw new Problem(Reason.SOURCE_TARGET);
        }
        if (!modsRoot.isDirectory() && !modsRoot.mkdirs()) {
            throw new IOException("Cannot create mods folder");
        }
        File staging = File.createTempFile(".import-", "", modsRoot);
        if (!staging.delete() || !staging.mkdir()) throw new IOException("Cannot create import folder");
        try {
            if (source.isDirectory()) {
                if (!root.isEmpty()) source = new File(source, root);
                if (!within(sourcePath, source.getCanonicalPath())) {
                    throw new Problem(Reason.UNSAFE_PATH);
                }
                copyTree(source, part(source.getName()) ? new File(staging, source.getName()) : staging,
                    source.getCanonicalPath(), copier);
            } else if (extension.equals(".zip")) {
                unpackZip(source, root, staging, copier);
            } else if (extension.equals(".rar")) {
                unpackRar(source, root, staging, copier);
            } else {
                String folder = extension.equals(".nro") ? "romfs/nativeNX/plugins/" : "exefs/";
                copyFile(source, new File(staging, folder + source.getName()), copier);
            }

            File previous = target.exists() ?
                File.createTempFile(".previous-", "", modsRoot) : null;
            if (previous != null && (!previous.delete() || !target.renameTo(previous))) {
                throw new IOException("Cannot preserve existing mod");
            }
            if (!staging.renameTo(target)) {
                if (previous != null && !previous.renameTo(target)) {
                    throw new IOException("Cannot install mod; previous copy retained at " + previous);
                }
                throw new IOException("Cannot install mod");
            }
            if (previous != null) delete(previous);
        } finally {
            delete(staging);
        }
        return name;
    }

    private static void unpackZip(File source, String root, File output, Copier copier) throws IOException {
        String wanted = root.isEmpty() ? "" : root + "/";
        String base = output.getCanonicalPath();
        Set<String> materialized = new HashSet<>();
        try (ZipFile zip = new ZipFile(source)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            entry: while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = archivePath(entry.getName());
                if (!name.startsWith(wanted) || name.length() <= wanted.length()) continue;
                for (String part : name.split("/")) {
                    if (hidden(part)) continue entry;
                }
                name = name.substring(wanted.length());
                File child = new File(output, name);
                if (!within(base, child.getCanonicalPath())) {
                    throw new Problem(Reason.UNSAFE_PATH);
                }
                if (!materialized.add(name.toLowerCase(Locale.ROOT))) {
                    throw new Problem(Reason.UNSAFE_PATH);
                }
                if (entry.isDirectory()) {
                    mkdir(child);
                } else {
                    mkdir(child.getParentFile());
                    try (InputStream input = zip.getInputStream(entry);
                         OutputStream fileStream = new FileOutputStream(child)) {
                        copier.copy(input, fileStream);
                    }
                }
            }
        }
    }

    private static void unpackRar(File source, String root, File output, Copier copier) throws IOException {
        String wanted = root.isEmpty() ? "" : root + "/";
        String base = output.getCanonicalPath();
        Set<String> materialized = new HashSet<>();
        try (Archive archive = openRar(source)) {
            List<FileHeader> headers = archive.getFileHeaders();
            if (headers.size() > MAX_SEARCH) throw new Problem(Reason.SEARCH_LIMIT);
            validateRar(archive, headers);
            entry: for (FileHeader header : headers) {
                String name = archivePath(header.getFileName());
                if (!name.startsWith(wanted) || name.length() <= wanted.length()) continue;
                for (String part : name.split("/")) {
                    if (hidden(part)) continue entry;
                }
                name = name.substring(wanted.length());
                File child = new File(output, name);
                if (!within(base, child.getCanonicalPath())) {
                    throw new Problem(Reason.UNSAFE_PATH);
                }
                if (!materialized.add(name.toLowerCase(Locale.ROOT))) {
                    throw new Problem(Reason.UNSAFE_PATH);
                }
                if (header.isDirectory()) {
                    mkdir(child);
                } else {
                    mkdir(child.getParentFile());
                    try (InputStream input = archive.getInputStream(header);
                         OutputStream fileStream = new FileOutputStream(child)) {
                        copier.copy(input, fileStream);
                    }
                }
            }
        } catch (Problem rethrow) {
            throw rethrow;
        } catch (Exception problem) {
            throw new IOException("Cannot extract RAR archive", problem);
        }
    }

    private static List<String> normalizedRoots(Set<String> payloads) throws Problem {
        List<String> result = new ArrayList<>(payloads);
        result.removeIf(root -> payloads.stream().anyMatch(other ->
            !root.equals(other) && (other.isEmpty() || root.startsWith(other + "/"))));
        Collections.sort(result);
        if (result.isEmpty()) throw new Problem(Reason.NO_PAYLOAD);
        return result;
    }

    private static void copyTree(File source, File target, String root, Copier copier) throws IOException {
        if (!within(root, source.getCanonicalPath())) throw new Problem(Reason.UNSAFE_PATH);
        if (Files.isSymbolicLink(source.toPath())) throw new Problem(Reason.UNSAFE_PATH);
        if (source.isFile()) {
            copyFile(source, target, copier);
        } else {
            mkdir(target);
            File[] files = source.listFiles();
            if (files == null) throw new IOException("Cannot read " + source.getName());
            for (File child : files) copyTree(child, new File(target, child.getName()), root, copier);
        }
    }

    private static void copyFile(File source, File target, Copier copier)
            throws IOException {
        mkdir(target.getParentFile());
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            copier.copy(input, output);
        }
    }

    private static void mkdir(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder.getName());
        }
    }

    interface Copier {
        void copy(InputStream input, OutputStream output) throws IOException;
    }

    private static void delete(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
