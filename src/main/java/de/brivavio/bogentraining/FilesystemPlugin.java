package de.brivavio.bogentraining;

import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@CapacitorPlugin(name = "Filesystem")
public class FilesystemPlugin extends Plugin {
    private static final int MAX_DATA_BYTES = 25 * 1024 * 1024;
    private static final int MAX_BASE64_CHARACTERS = 34952552;
    private static final String CATALOG_PATH =
        "catalog/official-disciplines-master-import.json";

    private File resolveDataPath(String requestedPath)
        throws Exception {
        String path = requestedPath == null
            ? ""
            : requestedPath.trim().replace('\\', '/');
        if (path.isEmpty() ||
            path.startsWith("/") ||
            path.indexOf('\u0000') >= 0 ||
            path.contains(":")) {
            throw new IllegalArgumentException(
                "Dateipfad fehlt oder ist ungueltig."
            );
        }
        if (!isAllowedDataPath(path)) {
            throw new SecurityException(
                "Dateipfad ist fuer die BM-Dateibruecke nicht freigegeben."
            );
        }
        File root = getContext().getFilesDir().getCanonicalFile();
        File target = new File(root, path).getCanonicalFile();
        String rootPrefix = root.getPath() + File.separator;
        if (!target.getPath().startsWith(rootPrefix)) {
            throw new SecurityException(
                "Dateipfad verlaesst den geschuetzten App-Bereich."
            );
        }
        return target;
    }

    private boolean isAllowedDataPath(String path) {
        return CATALOG_PATH.equals(path);
    }

    private byte[] readBytes(File file) throws Exception {
        if (!file.isFile() ||
            file.length() < 0 ||
            file.length() > MAX_DATA_BYTES) {
            throw new IllegalStateException(
                "Datei fehlt oder ist groesser als 25 MB: " +
                    file.getName()
            );
        }
        try (
            FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[16 * 1024];
            int length;
            int total = 0;
            while ((length = input.read(buffer)) >= 0) {
                total += length;
                if (total > MAX_DATA_BYTES) {
                    throw new IllegalStateException(
                        "Datei ist groesser als 25 MB."
                    );
                }
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    private void writeBytesAtomically(File target, byte[] bytes)
        throws Exception {
        if (bytes.length > MAX_DATA_BYTES) {
            throw new IllegalArgumentException(
                "Datei ist groesser als 25 MB."
            );
        }
        File parent = target.getParentFile();
        if (parent == null ||
            (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IllegalStateException(
                "Zielordner konnte nicht angelegt werden."
            );
        }
        File temporary = new File(
            parent,
            target.getName() + ".write-" + UUID.randomUUID()
        );
        File previous = new File(
            parent,
            target.getName() + ".previous-" + UUID.randomUUID()
        );
        boolean targetReplaced = false;
        boolean previousPrepared = false;
        try {
            try (
                FileOutputStream output = new FileOutputStream(
                    temporary,
                    false
                )
            ) {
                output.write(bytes);
                output.flush();
                output.getFD().sync();
            }
            if (!temporary.isFile() || temporary.length() != bytes.length) {
                throw new IllegalStateException(
                    "Temporare Datei wurde nicht vollstaendig geschrieben."
                );
            }
            if (target.exists()) {
                if (!target.isFile() || !target.renameTo(previous)) {
                    throw new IllegalStateException(
                        "Vorherige Datei konnte nicht gesichert werden."
                    );
                }
                previousPrepared = true;
            }
            if (!temporary.renameTo(target)) {
                throw new IllegalStateException(
                    "Temporare Datei konnte nicht aktiviert werden."
                );
            }
            targetReplaced = true;
            if (!target.isFile() || target.length() != bytes.length) {
                throw new IllegalStateException(
                    "Datei wurde nicht vollstaendig aktiviert."
                );
            }
            if (previousPrepared && !previous.delete()) {
                previous.deleteOnExit();
            }
        } catch (Exception error) {
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
            if (targetReplaced && target.exists() && !target.delete()) {
                throw new IllegalStateException(
                    "Fehlerhafte neue Datei konnte nicht entfernt werden.",
                    error
                );
            }
            if (previousPrepared && !previous.renameTo(target)) {
                throw new IllegalStateException(
                    "Schreiben fehlgeschlagen und vorherige Datei konnte nicht wiederhergestellt werden.",
                    error
                );
            }
            throw error;
        } finally {
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    private boolean textEncodingRequested(PluginCall call) {
        String encoding = call.getString("encoding", "");
        return encoding != null && !encoding.trim().isEmpty();
    }

    @PluginMethod
    public void readFile(PluginCall call) {
        try {
            File file = resolveDataPath(call.getString("path", ""));
            byte[] bytes = readBytes(file);
            JSObject result = new JSObject();
            if (textEncodingRequested(call)) {
                result.put(
                    "data",
                    new String(bytes, StandardCharsets.UTF_8)
                );
            } else {
                result.put(
                    "data",
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
                );
            }
            call.resolve(result);
        } catch (Exception error) {
            call.reject(
                "App-interne Datei konnte nicht gelesen werden.",
                error
            );
        }
    }

    @PluginMethod
    public void writeFile(PluginCall call) {
        try {
            String data = call.getString("data", "");
            if (data == null) data = "";
            if (textEncodingRequested(call) &&
                data.length() > MAX_DATA_BYTES) {
                throw new IllegalArgumentException(
                    "Textdatei ist groesser als 25 MB."
                );
            }
            if (!textEncodingRequested(call) &&
                data.length() > MAX_BASE64_CHARACTERS) {
                throw new IllegalArgumentException(
                    "Kodierte Datei ist groesser als 25 MB."
                );
            }
            byte[] bytes = textEncodingRequested(call)
                ? data.getBytes(StandardCharsets.UTF_8)
                : Base64.decode(data, Base64.DEFAULT);
            File file = resolveDataPath(call.getString("path", ""));
            writeBytesAtomically(file, bytes);
            JSObject result = new JSObject();
            result.put("uri", Uri.fromFile(file).toString());
            call.resolve(result);
        } catch (Exception error) {
            call.reject(
                "App-interne Datei konnte nicht geschrieben werden.",
                error
            );
        }
    }

    @PluginMethod
    public void stat(PluginCall call) {
        try {
            File file = resolveDataPath(call.getString("path", ""));
            if (!file.exists()) {
                throw new IllegalStateException("Datei fehlt.");
            }
            JSObject result = new JSObject();
            result.put(
                "type",
                file.isDirectory() ? "directory" : "file"
            );
            result.put("size", file.isFile() ? file.length() : 0L);
            result.put("mtime", file.lastModified());
            result.put("ctime", file.lastModified());
            result.put("uri", Uri.fromFile(file).toString());
            call.resolve(result);
        } catch (Exception error) {
            call.reject(
                "App-interner Dateistatus konnte nicht gelesen werden.",
                error
            );
        }
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        try {
            File file = resolveDataPath(call.getString("path", ""));
            if (file.exists() && (!file.isFile() || !file.delete())) {
                throw new IllegalStateException(
                    "Datei konnte nicht geloescht werden."
                );
            }
            call.resolve();
        } catch (Exception error) {
            call.reject(
                "App-interne Datei konnte nicht geloescht werden.",
                error
            );
        }
    }

    @PluginMethod
    public void rename(PluginCall call) {
        try {
            File source = resolveDataPath(call.getString("from", ""));
            File target = resolveDataPath(call.getString("to", ""));
            if (!source.isFile()) {
                throw new IllegalStateException("Quelldatei fehlt.");
            }
            if (source.equals(target)) {
                JSObject unchanged = new JSObject();
                unchanged.put("renamed", false);
                unchanged.put("samePath", true);
                call.resolve(unchanged);
                return;
            }
            File parent = target.getParentFile();
            if (parent == null ||
                (!parent.isDirectory() && !parent.mkdirs())) {
                throw new IllegalStateException(
                    "Zielordner konnte nicht angelegt werden."
                );
            }
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException(
                    "Alte Zieldatei konnte nicht ersetzt werden."
                );
            }
            if (!source.renameTo(target)) {
                writeBytesAtomically(target, readBytes(source));
                if (!source.delete()) {
                    target.delete();
                    throw new IllegalStateException(
                        "Quelldatei konnte nach dem Kopieren nicht entfernt werden."
                    );
                }
            }
            JSObject result = new JSObject();
            result.put("renamed", true);
            result.put("samePath", false);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(
                "App-interne Datei konnte nicht umbenannt werden.",
                error
            );
        }
    }

    @PluginMethod
    public void getUri(PluginCall call) {
        try {
            File file = resolveDataPath(call.getString("path", ""));
            if (!file.isFile()) {
                throw new IllegalStateException("Datei fehlt.");
            }
            JSObject result = new JSObject();
            result.put("uri", Uri.fromFile(file).toString());
            call.resolve(result);
        } catch (Exception error) {
            call.reject(
                "App-interne Datei-URI konnte nicht ermittelt werden.",
                error
            );
        }
    }
}
